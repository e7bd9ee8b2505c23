/*
 * Hosts one list fragment in fragment_container, chosen by the "type" extra (default 5): types 5
 * and 6 get YishangchuanFragment under the 已上传 title, any other value YibiaozhuFragment under 已标注,
 * and either one receives the type through setType.
 */
package cn.dorridex.jingwu;

import android.view.View;

import cn.dorridex.jingwu.fragment.YibiaozhuFragment;
import cn.dorridex.jingwu.fragment.YishangchuanFragment;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.Constant;

public class YishangchuanActivity extends BaseActivity {
    @Override
    protected void initView() {
        setContentView(R.layout.activity_chat_history);
        int type = getIntentExtra("type",5);
        if(type==5 || type==6) {
            initTitleBar("已上传", Constant.DEFAULT_LEFT_BACK,null);
            YishangchuanFragment fragment = new YishangchuanFragment();
            fragment.setType(type);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }else{
            initTitleBar("已标注", Constant.DEFAULT_LEFT_BACK,null);
            YibiaozhuFragment fragment = new YibiaozhuFragment();
            fragment.setType(type);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

    }

    /**
     * Loading is left to the hosted fragment, so there is no data step here.
     */
    @Override
    protected void initData() {

    }

    @Override
    protected void processClick(View v) {

    }


}
