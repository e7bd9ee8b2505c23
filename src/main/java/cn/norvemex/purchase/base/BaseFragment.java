/*
 * Base for the app's pages. onAttach keeps the host as a BaseActivity, onCreateView builds the
 * root before running initData, and the view helpers search inside that root. Resume, show and
 * ViewPager selection events all lead to one check that fires onFirstUserVisible.
 */
package cn.norvemex.purchase.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.RequestListener;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;

/**
 * Base of every page: onCreateView calls initView and initData; onFirstUserVisible runs once, the
 * first time the page is shown to the user (resumed, not hidden, and the current ViewPager page).
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener, RequestListener {

    protected Context context;
    protected BaseActivity baseActivity;
    private View root;
    /**
     * Only ever set to true, so onFirstUserVisible runs at most once per fragment instance, even
     * if its view is rebuilt.
     */
    private boolean firstVisibleDone;

    protected abstract View initView(LayoutInflater inflater, ViewGroup container);

    protected abstract void initData(Bundle savedInstanceState);

    protected abstract void processClick(View v);

    protected void onFirstUserVisible() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The cast fails if the host is not a BaseActivity.
        baseActivity = (BaseActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = initView(inflater, container);
        // root is assigned first, so initData can already use findView.
        initData(savedInstanceState);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        checkFirstVisible();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden && isResumed()) {
            checkFirstVisible();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A ViewPager may set the hint before the page is resumed, and then onResume does the
        // check. Example: an off-screen page resumes with the hint false and nothing fires, and
        // swiping to it later sets the hint true and it fires.
        if (isVisibleToUser && isResumed()) {
            checkFirstVisible();
        }
    }

    private void checkFirstVisible() {
        if (!firstVisibleDone && getUserVisibleHint() && !isHidden()) {
            firstVisibleDone = true;
            onFirstUserVisible();
        }
    }

    @Override
    public void onClick(View v) {
        processClick(v);
    }

    @Override
    public void onRequestSuccess(ReqTag tag, Object data) {
        onResponseSuccess(tag, data);
    }

    @Override
    public void onRequestFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        onResponseFailure(tag, error, clientError);
    }

    protected void onResponseSuccess(ReqTag tag, Object data) {
    }

    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
    }

    protected View findView(int id) {
        // Works only after onCreateView, once root is set.
        return root.findViewById(id);
    }

    protected TextView findTextView(int id) {
        return (TextView) findView(id);
    }

    protected ImageView findImageView(int id) {
        return (ImageView) findView(id);
    }

    protected void setText(int id, String text) {
        findTextView(id).setText(text);
    }
}
