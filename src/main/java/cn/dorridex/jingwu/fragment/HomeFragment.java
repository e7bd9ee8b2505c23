/*
 * Builds the home screen: a looping banner pager plus three grids of feature tiles whose contents
 * depend on the user level from MyApplication. onFirstUserVisible fills the tile lists, wires the
 * grid clicks and queues two server requests through baseActivity. Both replies come back through
 * onResponseSuccess, keyed by request id. A banner reply builds the pager and its dots. A count
 * reply writes badge numbers into tiles by list index. A Timer shared with the pager listener
 * advances the banner every five seconds, and onDestroyView stops it.
 */
package cn.dorridex.jingwu.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.dorridex.jingwu.CheliangcaijiActivity;
import cn.dorridex.jingwu.JingqingActivity;
import cn.dorridex.jingwu.NanhuyijingActivity;
import cn.dorridex.jingwu.R;
import cn.dorridex.jingwu.RenkoubiaozhuActivity;
import cn.dorridex.jingwu.WaijidengjiActivity;
import cn.dorridex.jingwu.WebViewActivity;
import cn.dorridex.jingwu.XunluoPanchaActivity;
import cn.dorridex.jingwu.ZhandianbiaozhuActivity;
import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.adapter.MyViewPagerAdapter;
import cn.norvemex.purchase.base.BaseFragment;
import cn.norvemex.purchase.base.MyApplication;
import cn.norvemex.purchase.domain.Banner;
import cn.norvemex.purchase.domain.HomeData;
import cn.norvemex.purchase.domain.HomeNums;
import cn.norvemex.purchase.network.AbstractRequest;
import cn.norvemex.purchase.network.BeanRequest;
import cn.norvemex.purchase.network.NetworkManager;
import cn.norvemex.purchase.network.PureListRequest;
import cn.norvemex.purchase.network.ReqTag;
import cn.norvemex.purchase.network.entity.MamaHaoServerError;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;
import cn.norvemex.purchase.utils.SharedPreference;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The click handlers and the count code both rely on tile order. They read the type code, or a
 * fixed index, from the lists built in onFirstUserVisible.
 */
public class HomeFragment extends BaseFragment {

	/**
	 * Request ids handed to addRequestQueue and read back from ReqTag.getReqId() to route each
	 * reply.
	 */
	private final int REQUEST_BANNER = 1;
	private final int REQUEST_NUMS = 2;

	/**
	 * Tile lists, one per grid. datas and datas2 get badge counts; datas3 never does.
	 */
	private List<HomeData> datas, datas2, datas3;
	private HomeAdapter adapter, adapter2, adapter3;
	private ViewPager vp_home_banner;
	/**
	 * bannerSize keeps the original banner count even after two banners are doubled, so it sets
	 * both the dot count and the modulo for the selected dot. lastPos is the dot currently shown
	 * in red.
	 */
	private int bannerSize, lastPos;
	/**
	 * One dot per original banner, created only when the banner set loops.
	 */
	private View[] dots;
	private Timer timer;
	/**
	 * Pager position, raised by the timer and overwritten by each page selection.
	 */
	private int bannerCurrent = 0;
	/**
	 * True when more than one banner arrived. It turns on the timer's auto-advance and the
	 * effectively endless adapter size.
	 */
	private boolean isLoopTopPic;
	/**
	 * Gates requestNums. Until it becomes true, onResume sends no count request.
	 */
	public static boolean shouldRequestNums = false;
	public static boolean isChange = false;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	/**
	 * Runs the setup once. The flag has to be set before requestNums at the end, or that call
	 * would send nothing.
	 */
	@Override
	protected void onFirstUserVisible() {
		super.onFirstUserVisible();

		setText(R.id.title_name,
				SharedPreference.getString(context, "room_name"));

		shouldRequestNums = true;

		// Tile set by level. Level 1 gets all five entries plus "更多". Level 5 gets only "求助爆料" and
		// "更多". Other levels get everything except "无证住宿登记".
		datas = new ArrayList<HomeData>();
		datas.add(new HomeData("求助爆料", R.drawable.ic_home_9, 0, 1));

		if(MyApplication.getInstance().getLevel() != 5)
			datas.add(new HomeData("单位员工登记", R.drawable.ic_home10, 0, 3));

		if(MyApplication.getInstance().getLevel() != 5)
			datas.add(new HomeData("租客登记", R.drawable.ic_home11, 0, 11));

		if(MyApplication.getInstance().getLevel() == 1)
			datas.add(new HomeData("无证住宿登记", R.drawable.ic_home12, 0, 4));

		if(MyApplication.getInstance().getLevel() != 5)
			datas.add(new HomeData("外籍登记", R.drawable.ic_home_waiji, 0, 17));

		datas.add(new HomeData("更多", R.drawable.ic_more, 0, 18));

		// Level 5 ends with an empty second grid. Level 1 gets all five entries. Other levels get
		// three entries: the two certifications and "南湖义警".
		datas2 = new ArrayList<HomeData>();
		if(MyApplication.getInstance().getLevel() != 5)
			datas2.add(new HomeData("单位认证", R.drawable.ic_home13, 0, 13));

		if(MyApplication.getInstance().getLevel() != 5)
			datas2.add(new HomeData("房东认证", R.drawable.ic_home14, 0, 14));

		if(MyApplication.getInstance().getLevel() == 1)
			datas2.add(new HomeData("宾馆认证", R.drawable.ic_home15, 0, 15));

		if(MyApplication.getInstance().getLevel() != 5)
			datas2.add(new HomeData("南湖义警", R.drawable.ic_home16, 0, 16));

		if(MyApplication.getInstance().getLevel() == 1)
			datas2.add(new HomeData("注册审核", R.drawable.ic_home_3, 0, 7));

		// Third grid is the same for every level and carries no counts.
		datas3 = new ArrayList<HomeData>();
		datas3.add(new HomeData("巡逻盘查", R.drawable.ic_home_5, 0, 5));
		datas3.add(new HomeData("车辆采集", R.drawable.ic_home_4, 0, 6));
		datas3.add(new HomeData("站点标注", R.drawable.ic_home_2, 0, 8));
		datas3.add(new HomeData("人口数量标注", R.drawable.ic_home_1, 0, 9));

		GridView listview = (GridView) findView(R.id.listview);
		GridView listview2 = (GridView) findView(R.id.listview2);
		GridView listview3 = (GridView) findView(R.id.listview3);

		adapter = new HomeAdapter(baseActivity, datas, R.layout.item_home_gird);
		adapter2 = new HomeAdapter(baseActivity, datas2, R.layout.item_home_gird);
		adapter3 = new HomeAdapter(baseActivity, datas3, R.layout.item_home_gird);

		listview.setAdapter(adapter);
		listview2.setAdapter(adapter2);
		listview3.setAdapter(adapter3);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Dispatch uses the tile's type code rather than its position, because positions
				// shift with level. Level 4 users see these tiles, but only "更多" responds for
				// them.
				switch (datas.get(position).getType()) {
					case 1:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class).
									putExtra("type", 1).putExtra("title", "求助爆料"));
						break;
					case 3:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class).
									putExtra("type", 3).putExtra("title", "单位员工登记"));
						break;
					case 4:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 4).putExtra("title", "无证住宿登记"));
						break;
					case 11:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 11).putExtra("title", "租客登记"));
						break;
					case 17:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity,WaijidengjiActivity.class));
						break;
					// Opens the server's web index with the user token as a query parameter. This
					// branch has no level check.
					case 18:
						baseActivity.jumpToWebview(Constant.getServer()+"/Police_app/index.html"+
								"?userToken="+MyApplication.getInstance().getUserToken(),
								"", false);
						break;

					default:
						break;
				}
			}
		});

		listview2.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				// Type 7 exists only for level 1, so other levels never reach that case.
				switch (datas2.get(position).getType()) {
					case 7:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 7).putExtra("title", "注册审核"));
						break;
					case 13:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 13).putExtra("title", "单位认证"));
						break;
					case 14:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 14).putExtra("title", "房东认证"));
						break;
					case 15:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, JingqingActivity.class)
									.putExtra("type", 15).putExtra("title", "宾馆认证"));
						break;
					case 16:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity,NanhuyijingActivity.class)
									.putExtra("type", 16).putExtra("title", "南湖义警"));
						break;

					default:
						break;
				}
			}
		});

		listview3.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				switch (datas3.get(position).getType()) {
					case 5:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, XunluoPanchaActivity.class));
						break;
					case 6:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, CheliangcaijiActivity.class));
						break;
					case 8:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, ZhandianbiaozhuActivity.class));
						break;
					case 9:
						if(MyApplication.getInstance().getLevel() != 4)
							startActivity(new Intent(baseActivity, RenkoubiaozhuActivity.class));
						break;

					default:
						break;
				}
			}
		});


		// Count and banner requests are queued back to back. Each reply arrives independently in
		// onResponseSuccess.
		requestNums();

		isChange = false;

		requestBanners();
	}

	@Override
	protected void initData(Bundle savedInstanceState) {
	}

	/**
	 * Refreshes badge counts on every resume once shouldRequestNums is true.
	 */
	@Override
	public void onResume() {
		super.onResume();
		requestNums();
	}

	@Override
	protected void processClick(View v) {
	}

	private synchronized void requestBanners() {

		PureListRequest<Banner, MamaHaoServerError> req = new PureListRequest<Banner, MamaHaoServerError>(
				context, "", this, Banner.class);
		req.setParam("apiCode", "_active_index_001");
		req.setParam("userToken", MyApplication.getInstance().getUserToken());

		// The token is computed over the parameters present at this moment. Any parameter added
		// after it is not covered.
		String postToken = NetworkManager.getInstance().getPostToken(req.getParam());
		req.setParam("token", postToken);

		baseActivity.addRequestQueue(req, REQUEST_BANNER);
	}

	/**
	 * Asks for a HomeNums bean whose fields feed tile badges.
	 */
	private void requestNums() {
		if(shouldRequestNums){
			BeanRequest<HomeNums, MamaHaoServerError> req = new BeanRequest<HomeNums, MamaHaoServerError>(
					context, "", this, HomeNums.class);
			req.setParam("apiCode", "_certnum_001");
			req.setParam("userToken", MyApplication.getInstance().getUserToken());

			String postToken = NetworkManager.getInstance().getPostToken(req.getParam());
			req.setParam("token", postToken);

			baseActivity.addRequestQueue(req, REQUEST_NUMS);
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void onResponseSuccess(ReqTag tag, Object bean) {
		super.onResponseSuccess(tag, bean);

		// REQUEST_NUMS writes by fixed index, which only lines up with the list order built for
		// the current level.
		switch (tag.getReqId()) {
			case REQUEST_BANNER:
				setBanners((List<Banner>) bean);
				break;
			case REQUEST_NUMS:
				HomeNums hn = (HomeNums) bean;
				// For level 1, datas is [求助爆料, 单位员工登记, 租客登记, 无证住宿登记, 外籍登记, 更多]. So index 3 is stay
				// and index 4 is foreigner, and datas2 indices 0–4 map to the five certification
				// and review counts.
				if(MyApplication.getInstance().getLevel() == 1){
					datas.get(0).setNum(hn.getAlarm());
					datas.get(3).setNum(hn.getStay());
					if(MyApplication.getInstance().getLevel() != 5) {
						datas.get(4).setNum(hn.getForeigner());
						datas.get(1).setNum(hn.getWorker());
						datas.get(2).setNum(hn.getTenant());
					}
                    if(MyApplication.getInstance().getLevel() != 5){
						datas2.get(0).setNum(hn.getEnterprisecert());
						datas2.get(1).setNum(hn.getLandlordcert());
						datas2.get(2).setNum(hn.getHotelcert());
						datas2.get(3).setNum(hn.getObligation());
						datas2.get(4).setNum(hn.getUser());

					}else{
						datas2.get(0).setNum(hn.getHotelcert());
						datas2.get(1).setNum(hn.getUser());
					}


				}else{
					// For other levels "无证住宿登记" is absent, so foreigner moves to index 3. At level
					// 5 only alarm is written, since datas has just two tiles and datas2 is empty.
					datas.get(0).setNum(hn.getAlarm());
					if(MyApplication.getInstance().getLevel() != 5) {
						datas.get(3).setNum(hn.getForeigner());
						datas.get(1).setNum(hn.getWorker());
						datas.get(2).setNum(hn.getTenant());
					}
                    if(MyApplication.getInstance().getLevel() != 5){
						datas2.get(0).setNum(hn.getEnterprisecert());
						datas2.get(1).setNum(hn.getLandlordcert());
						datas2.get(2).setNum(hn.getObligation());
					}

				}
				// adapter3 is not notified because datas3 carries no counts.
				adapter.notifyDataSetChanged();
				adapter2.notifyDataSetChanged();
				break;
		}
	}

	@Override
	protected void onResponseFailure(ReqTag tag, MamaHaoServerError errorEntity,
									 AbstractRequest.MamaHaoError errorType) {
		super.onResponseFailure(tag, errorEntity, errorType);
	}

	/**
	 * Called with the banner reply. The list is mutated in place when it holds exactly two
	 * entries.
	 */
	protected void setBanners(final List<Banner> banners) {
		vp_home_banner = (ViewPager) findView(R.id.vp_banners);
		// Starts the timer even when there are no banners. With isLoopTopPic false its ticks do
		// nothing.
		startBannerTimer();
		if (banners != null && banners.size() > 0) {
			// With two banners, bannerSize stays 2 while the list becomes four views. Pages 0–3
			// then map to dots 0,1,0,1 through the modulo.
			bannerSize = banners.size();
			// two banners are duplicated so the looping pager has enough pages
			if(bannerSize==2)
				banners.addAll(banners);
			// A single banner neither loops nor gets dots.
			isLoopTopPic = bannerSize == 1 ? false : true;
			if (isLoopTopPic)
				initHotShopDot(0, bannerSize, Integer.MAX_VALUE);
			List<View> viewList = new ArrayList<View>();
			for (int i = 0; i < banners.size(); i++) {
				Banner banner = banners.get(i);
				ImageView iv = new ImageView(context);
				iv.setScaleType(ImageView.ScaleType.FIT_XY);
				iv.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, CommonUtils.dip2px(
						context, 180)));
				iv.setImageResource(R.drawable.logo);
				ImageLoader.getInstance().displayImage(banner.getImg_url(), iv,
						ImageUtils.imgOptionsBig);
				viewList.add(iv);
				// The tag holds the list index as a string and is parsed back in the click
				// handler. With doubled banners, index 3 resolves to the copy of banner 1.
				iv.setTag(i + "");
				iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						try {
							// A banner with an empty to_url is shown but opens nothing. Any
							// exception here ends the click without action.
							int id = Integer.parseInt((String) arg0.getTag());
							Banner b = banners.get(id);
							if (!TextUtils.isEmpty(b.getTo_url())){
								startActivity(new Intent(context,
										WebViewActivity.class).putExtra(
										"URI", b.getTo_url()));
							}
						} catch (Exception e) {
						}
					}
				});
			}

			MyViewPagerAdapter homeBannerAdapter = new MyViewPagerAdapter(
					viewList);
			// Integer.MAX_VALUE pages give an effectively endless pager. A size of 1 shows only
			// the first view.
			if (isLoopTopPic) {
				homeBannerAdapter.setSize(Integer.MAX_VALUE);
			} else {
				homeBannerAdapter.setSize(1);
			}
			vp_home_banner.setAdapter(homeBannerAdapter);
			vp_home_banner
					.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

						@Override
						public void onPageSelected(int arg0) {
							// Example: with three banners, page 7 selects dot 7 % 3 = 1.
							bannerCurrent = arg0;
							updataDot(bannerCurrent % bannerSize);
						}

						@Override
						public void onPageScrolled(int arg0, float arg1, int arg2) {
						}

						@Override
						public void onPageScrollStateChanged(int arg0) {
						}
					});
		} else {
			// Null or empty replies hide the pager. The dots and page listener are never set up.
			vp_home_banner.setVisibility(View.GONE);
		}

	}

	/**
	 * Adds size dots, capped by maxSize, to the dot_views layout. The dot at position % size is
	 * red and the rest are gray.
	 */
	private void initHotShopDot(int position, int size, int maxSize) {
		LinearLayout layout = (LinearLayout) findView(R.id.dot_views);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				CommonUtils.dip2px(context, 6),
				CommonUtils.dip2px(context, 6));
		params.setMargins(CommonUtils.dip2px(context, 4), 0,
				CommonUtils.dip2px(context, 4), 0);
		// The array is sized by size alone, so maxSize must not be smaller than size, or unfilled
		// slots stay null and fail in the colouring loop.
		dots = new View[size];
		for (int i = 0; i < size && i < maxSize; i++) {
			View dot = new View(context);
			dot.setLayoutParams(params);
			dots[i] = dot;
			layout.addView(dot);
		}
		for (int i = 0; i < dots.length; i++) {
			// setBanners always passes position 0, which matches lastPos starting at 0 for
			// updataDot.
			if (i == position % dots.length) {
				dots[i].setBackgroundResource(R.drawable.dot_red_7);
			} else {
				dots[i].setBackgroundResource(R.drawable.dot_gray_7);
			}
		}
	}

	/**
	 * Repaints only the previous and new dot, so lastPos must always name the red one.
	 */
	private void updataDot(int pos) {
		dots[lastPos].setBackgroundResource(R.drawable.dot_gray_7);
		dots[pos].setBackgroundResource(R.drawable.dot_red_7);
		lastPos = pos;
	}

	/**
	 * Creates the timer only once. After onDestroyView clears it, the next banner reply makes a
	 * new one. The first tick comes after 5 s, then one every 5 s.
	 */
	private void startBannerTimer() {
		if (timer == null) {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					// The check runs on the timer thread, but the pager change must happen on the
					// UI thread.
					if(isLoopTopPic){
						baseActivity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// setCurrentItem triggers onPageSelected. That overwrites
								// bannerCurrent with the same value and moves the red dot, e.g.
								// page 0 to 1 after the first tick.
								bannerCurrent++;
								vp_home_banner.setCurrentItem(bannerCurrent);
							}
						});
					}
				}
			}, 5 * 1000, 5 * 1000);
		}
	}

	/**
	 * Cancelling and nulling the timer keeps ticks from driving a pager whose view is gone.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Binds icon, title and count badge for one tile, reading HomeData set by this fragment and
	 * updated by count replies.
	 */
	public class HomeAdapter extends CommonAdapter<HomeData> {

		public HomeAdapter(Context context, List<HomeData> mDatas,
						   int itemLayoutId) {
			super(context, mDatas, itemLayoutId);
		}

		@Override
		public void convert(BaseViewHolder holder, HomeData homeData, int position, ViewGroup parent) {
			ImageView iv = (ImageView) holder.getView(R.id.iv_img);
			iv.setImageResource(homeData.getIcon());
			holder.setText(R.id.tv_title, homeData.getTitle());
			TextView tv_num = (TextView) holder.getView(R.id.tv_num);
			// Zero or negative counts hide the badge. INVISIBLE keeps its space in the layout.
			if(homeData.getNum()<=0)
				tv_num.setVisibility(View.INVISIBLE);
			else{
				tv_num.setVisibility(View.VISIBLE);
				// Counts above 99 show an ellipsis: 150 shows "···", while 42 shows "42".
				if(homeData.getNum()>99){
					tv_num.setText("···");
				}else
					tv_num.setText(homeData.getNum()+"");
			}
		}
	}

}
