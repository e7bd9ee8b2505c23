/*
 * A registration-audit screen that, beyond approve and reject, lets the auditor pick one of four
 * options and a room before sending the decision. When the record is still waiting, initData wires
 * the four option rows and fetches the room list through requestRooms, and the REQUEST_ROOMS reply
 * builds a single-choice list whose pick is kept in room_id. Otherwise the handle area is hidden,
 * the option marker is set from the record's level, and the record's own room is listed with its
 * check mark shown. requestAgree sends room_id only when selType is not 0, so the option and the
 * room meet only in that call.
 */
package cn.dorridex.jingwu;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.dorridex.jingwu.fragment.HomeFragment;
import cn.dorridex.jingwu.fragment.JingqingFragment;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.dialog.YesOrNoDialog;
import cn.norvemex.purchase.dialog.YesOrNoDialogEntity;
import cn.norvemex.purchase.domain.JingqingData;
import cn.norvemex.purchase.domain.JingwuRoom;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.JsonElementRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.DefaultMamahaoServerError;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class ZhucheShenheDetailActivityOld extends BaseActivity {
    private final int REQUEST_AGREE = 1;
    private final int REQUEST_DISAGREE = 2;
    /**
     * Third request id, for the room list; onResponseSuccess routes replies by all three ids, so
     * they must stay distinct.
     */
    private final int REQUEST_ROOMS = 3;

    private JingqingData data;
    private boolean isWait;

    /**
     * Rebuilt on each room-list reply; the item click listener calls notifyDataSetChanged on it to
     * redraw the check marks.
     */
    private CommonAdapter<JingwuRoom> roomAdapter;

    @Override
    protected void initView() {
        setContentView(R.layout.activity_zhucheshenhe_detail);
        initTitleBar("注册警员审核", Constant.DEFAULT_LEFT_BACK, null);

        findViewById(R.id.iv_call).setOnClickListener(this);
        findViewById(R.id.tv_ok).setOnClickListener(this);
        findViewById(R.id.tv_cancel).setOnClickListener(this);

        // Index i of sel_tvs is the marker for option i, the same number kept in selType;
        // processClick and the level switch in initData both index into this array, so it must be
        // filled before initData runs.
        sel_tvs = new View[]{findViewById(R.id.iv_01), findViewById(R.id.iv_02),
                findViewById(R.id.iv_03), findViewById(R.id.iv_04)};
    }

    @Override
    protected void initData() {
        data = (JingqingData) getIntent().getSerializableExtra("data");
        isWait = getIntentExtra("isWait", true);
        // Only in waiting mode do the four rows get listeners and the room list get fetched, so
        // otherwise neither the option nor the room can change.
        if (isWait) {
            findViewById(R.id.rl_01).setOnClickListener(this);
            findViewById(R.id.rl_02).setOnClickListener(this);
            findViewById(R.id.rl_03).setOnClickListener(this);
            findViewById(R.id.rl_04).setOnClickListener(this);

            requestRooms();
        } else {
            findViewById(R.id.view_handle).setVisibility(View.GONE);
            // Level 2 moves the marker from index 0 to 2 and level 3 moves it to index 1; any
            // other level leaves the markers as the layout set them. selType is not touched and
            // stays 0.
            switch (data.getLevel()) {
                case 2:
                    sel_tvs[0].setVisibility(View.INVISIBLE);
                    sel_tvs[2].setVisibility(View.VISIBLE);
                    break;
                case 3:
                    sel_tvs[0].setVisibility(View.INVISIBLE);
                    sel_tvs[1].setVisibility(View.VISIBLE);
                    break;
            }

            // The record's single room is shown as a one-item list with its check mark forced
            // visible; with no room info the list gets no adapter.
            if (data.getRoominfo() != null) {
                final List<JingwuRoom> rooms = new ArrayList<>();
                rooms.add(data.getRoominfo());
                ListView listview = (ListView) findViewById(R.id.listview);
                roomAdapter = new CommonAdapter<JingwuRoom>(context, rooms, R.layout.item_room) {
                    @Override
                    public void convert(BaseViewHolder holder, JingwuRoom itemData, int position, ViewGroup parent) {
                        holder.setText(R.id.tv_name, itemData.getName());
                        holder.getView(R.id.iv_img).setVisibility(View.VISIBLE);
                    }
                };
                listview.setAdapter(roomAdapter);
            }
        }

        setData(data);
    }

    private void requestAgree(boolean isAgree) {
        showProgressBar(null);

        JsonElementRequest<DefaultMamahaoServerError> req = new JsonElementRequest<>(context, "", this);
        req.setParam("apiCode", "_user_auditing_001");
        req.setParam("id", data.getId());
        req.setParam("status", isAgree ? "1" : "3");
        // room_id holds the room picked in the list; it is still null if the room reply has not
        // arrived or came back empty.
        if (selType != 0) {
            req.setParam("room_id", room_id);
        }
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        // Order matters here: the token is built from the params already set, so room_id has to be
        // added above this call to be part of its input.
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, isAgree ? REQUEST_AGREE : REQUEST_DISAGREE, new ReqTag.Builder().handleSimpleRes(true));
    }

    private void requestRooms() {
        showProgressBar(null);

        // The reply is a List<JingwuRoom>, which onResponseSuccess casts under REQUEST_ROOMS.
        PureListRequest<JingwuRoom, MamaHaoServerError> req = new PureListRequest<>(context, "", this, JingwuRoom.class);
        req.setParam("apiCode", "_jingwushi_001");
        req.setParam("userToken", MyApplication.getInstance().getUserToken());
        String token = NetworkManager.getInstance().getPostToken(req.getParam());
        req.setParam("token", token);
        addRequestQueue(req, REQUEST_ROOMS, new ReqTag.Builder().handleSimpleRes(true));
    }

    @Override
    protected void onResponseSuccess(ReqTag tag, Object data) {
        super.onResponseSuccess(tag, data);

        switch (tag.getReqId()) {
            case REQUEST_AGREE:
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                showToast("完成审核");
                finish();
                break;
            case REQUEST_DISAGREE:
                JingqingFragment.isRefresh1 = true;
                JingqingFragment.isRefresh2 = true;
                HomeFragment.isChange = true;
                showToast("驳回完成");
                finish();
                break;
            case REQUEST_ROOMS:
                // The first room, if any, is marked both in the model and in room_id. This keeps
                // the check mark and the value sent by requestAgree in step.
                final List<JingwuRoom> rooms = (List<JingwuRoom>) data;
                if (!rooms.isEmpty()) {
                    rooms.get(0).setSel(true);
                    room_id = rooms.get(0).getId();
                }

                ListView listview = (ListView) findViewById(R.id.listview);
                // Each row's check mark follows the model's sel flag, so after
                // notifyDataSetChanged the marks show whichever room the click listener flagged.
                roomAdapter = new CommonAdapter<JingwuRoom>(context, rooms, R.layout.item_room) {
                    @Override
                    public void convert(BaseViewHolder holder, JingwuRoom itemData, int position, ViewGroup parent) {
                        holder.setText(R.id.tv_name, itemData.getName());
                        if (itemData.isSel()) {
                            holder.getView(R.id.iv_img).setVisibility(View.VISIBLE);
                        } else {
                            holder.getView(R.id.iv_img).setVisibility(View.INVISIBLE);
                        }
                    }
                };
                listview.setAdapter(roomAdapter);
                listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(final AdapterView<?> parent, View view, int position, long id) {
                        // Clearing every flag and then setting only the tapped one keeps exactly
                        // one room checked, and it is the one in room_id; tapping the second row
                        // (position 1) sets room_id to rooms.get(1).getId() and leaves only that
                        // room flagged.
                        room_id = rooms.get(position).getId();

                        for (JingwuRoom room : rooms) {
                            room.setSel(false);
                        }
                        rooms.get(position).setSel(true);

                        roomAdapter.notifyDataSetChanged();
                    }
                });
                break;
        }
    }

    @Override
    protected void onResponseFailure(ReqTag tag, MamaHaoServerError error, AbstractRequest.MamaHaoError clientError) {
        super.onResponseFailure(tag, error, clientError);
    }

    private void setData(JingqingData renkouDetail) {
        setText(R.id.tv_name, renkouDetail.getNickname());
        setText(R.id.tv_card, renkouDetail.getPolice_number());
        setText(R.id.tv_phone, renkouDetail.getMobile());
        showImage(renkouDetail.getImg_url(), findImageView(R.id.iv_img), ImageUtils.imgOptionsSmall);
    }

    /**
     * sel_tvs is filled in initView; selType is the index of the shown option marker, 0 to 3, and
     * starts at 0; room_id stays null until a room is chosen or the first room is preselected.
     */
    private View[] sel_tvs;
    private int selType = 0;
    private String room_id;

    @Override
    protected void processClick(View v) {
        switch (v.getId()) {
            case R.id.tv_ok:
                requestAgree(true);
                break;
            case R.id.tv_cancel:
                new YesOrNoDialog(context, new YesOrNoDialogEntity("是否确认驳回？", "取消", "确认"),
                        new YesOrNoDialog.OnYesOrNoDialogClickListener() {
                            @Override
                            public void onYesOrNoDialogClick(YesOrNoDialog.YesOrNoType yesOrNoType) {
                                switch (yesOrNoType) {
                                    case BtnOk:
                                        requestAgree(false);
                                        break;
                                }
                            }
                        }).show();
                break;
            case R.id.iv_call:
                CommonUtils.readyCall(context, data.getMobile());
                break;
            case R.id.rl_01:
                // Each row case hides the marker at the old selType before storing the new index
                // and showing its marker, so the visible marker follows selType; with selType 2,
                // tapping rl_04 hides sel_tvs[2], sets selType to 3 and shows sel_tvs[3].
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 0;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_02:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 1;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_03:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 2;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
            case R.id.rl_04:
                sel_tvs[selType].setVisibility(View.INVISIBLE);
                selType = 3;
                sel_tvs[selType].setVisibility(View.VISIBLE);
                break;
        }
    }
}
