/*
 * Shows a server-loaded list of named entries as a single-choice list, marks the entry whose id
 * arrived in the launching intent's "id" extra, and returns the tapped entry's id and name to the
 * caller. initData builds an empty list and an adapter over it, attaches both to the ListView,
 * then starts the list request. onResponseSuccess appends the parsed rows to that same list and
 * calls notifyDataSetChanged to redraw. A row tap sets the result and finishes the activity.
 */
package cn.dorridex.jingwu;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.domain.NameIdData;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.Constant;

import java.util.ArrayList;
import java.util.List;

public class ChooseCountry extends BaseActivity {

    /**
     * Request ids are handed to addRequestQueue and come back through tag.getReqId() in
     * onResponseSuccess, which uses them to tell which request answered.
     */
    private final int REQUEST_ORDER_DATAS = 0;
    private final int REQUEST_POLICE_DATAS = 3;
    private final int REQUEST_JINGWUSHI_DATAS = 4;
    private final int REQUEST_XIAOQU_DATAS = 5;

    private List<String> workFanweis;
    /**
     * Backing rows for the adapter; the success handler appends to this same list and then
     * notifies the adapter.
     */
    private List<Country> datas;
    private CommonAdapter<Country> adapter;

    private String  police_id,jingwushi_id,xiaoqu_id;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_miaosha);
        initTitleBar("请选择所在派出所", Constant.DEFAULT_LEFT_BACK, null);
    }

    @Override
    protected void initData() {
        workFanweis = new ArrayList<>();
        workFanweis.add("负责人");
        workFanweis.add("大队长");
        workFanweis.add("保安");
        datas = new ArrayList<Country>();

        ListView listveiw = findViewById(R.id.listview);
        // Visibility is set in both branches, so each row shows the mark only while its own item
        // is chosen.
        adapter = new CommonAdapter<Country>(context, datas, R.layout.item_currency) {

            @Override
            public void convert(BaseViewHolder holder, Country itemData, int position, ViewGroup parent) {
                holder.setText(R.id.tv_name, itemData.getName());
                holder.getView(R.id.iv_img).setVisibility(itemData.isChoose() ? View.VISIBLE:View.GONE);
            }
        };

        listveiw.setAdapter(adapter);

        listveiw.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // putExtra returns the Intent, so the chain builds the result on the activity's
                // own launching intent; any extras the caller sent stay on it, and "id" is
                // overwritten with the tapped entry's id. position indexes datas directly, since
                // the list has no header rows.
                setResult(RESULT_OK, getIntent().putExtra("id", datas.get(position).getId()).putExtra("name", datas.get(position).getName()));
                finish();
            }
        });

        // The load starts only after the adapter is attached, so the response always has a list
        // and adapter to fill.
        requestOrderDatas();
    }

    @Override
    protected void processClick(View v) {
    }

    private void requestOrderDatas() {
        showProgressBar(null);
        // The element class given here decides how the response is parsed, which is what makes the
        // List<Country> cast in onResponseSuccess hold.
        PureListRequest<Country, MamaHaoServerError> req = new PureListRequest<>(context, "", this, Country.class);
        req.setParam("apiCode", "_police_stations_001");
        // The token is computed from the params set so far, so it must follow every other setParam
        // call; a param added after this line is not part of its input.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_ORDER_DATAS, new ReqTag.Builder().handleSimpleRes(true));
    }

    private void requestPaichusuoDatas() {
        showProgressBar(null);
        PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<>(context, "", this, NameIdData.class);
        req.setParam("apiCode", "_police_stations_001");
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_POLICE_DATAS, new ReqTag.Builder().handleSimpleRes(true));
    }

    private void requestJingwushiDatas() {
        if(TextUtils.isEmpty(police_id)){
            showToast("请先选择派出所");
        }else{
            showProgressBar(null);
            PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<>(context, "", this, NameIdData.class);
            req.setParam("apiCode", "_jingwushi_list_001");
            req.setParam("police",police_id);
            String token = NetworkManager.getInstance().getPostToken(req.getParam());
            req.setParam("token", token);
            addRequestQueue(req, REQUEST_JINGWUSHI_DATAS, new ReqTag.Builder().handleSimpleRes(true));
        }
    }

    private void requestXiaoquDatas() {
        if(TextUtils.isEmpty(jingwushi_id)){
            showToast("请先选择警务室");
        }else{
            showProgressBar(null);
            PureListRequest<NameIdData, MamaHaoServerError> req = new PureListRequest<>(context, "", this, NameIdData.class);
            req.setParam("apiCode", "_xiaoqu_list_001");
            req.setParam("police",police_id);
            req.setParam("jingwushi",jingwushi_id);
            String token = NetworkManager.getInstance().getPostToken(req.getParam());
            req.setParam("token", token);
            addRequestQueue(req, REQUEST_XIAOQU_DATAS, new ReqTag.Builder().handleSimpleRes(true));
        }
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);
        switch (tag.getReqId()) {
            case REQUEST_ORDER_DATAS:
                // Each success appends, so a repeated response for this id adds its rows again.
                datas.addAll((List<Country>) data);

                // mark the entry passed in by the caller as selected
                String con_id = getIntentExtra("id");
                // Only the first match is marked because of the break; for example, with extra "7"
                // and ids "3", "7", "7", only the second row gets the mark.
                for(Country d:datas){
                    if(d.getId().equals(con_id)){
                        d.setChoose(true);
                        break;
                    }
                }

                // Redraws after both the append and the mark, so a single refresh shows both.
                adapter.notifyDataSetChanged();
                break;

            case REQUEST_POLICE_DATAS:
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    /**
     * Row model: id and name come from the response, while the chosen flag is set only locally to
     * drive the mark in convert.
     */
    public class Country {

        private String id, name;
        private boolean isChoose;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isChoose() {
            return isChoose;
        }

        public void setChoose(boolean choose) {
            isChoose = choose;
        }
    }

}
