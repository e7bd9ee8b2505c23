/*
 * Shows one activity record passed as the serialized "data" extra: joined count, name, station and
 * room, time and content. When the record has images they fill a grid, and tapping one opens a
 * shared full-width popup with the larger image. Tapping the popup dismisses it, and a long press
 * saves the image. initData and processClick do nothing.
 */
package cn.dorridex.jingwu;

import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import cn.norvemex.purchase.adapter.BaseViewHolder;
import cn.norvemex.purchase.adapter.CommonAdapter;
import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.domain.Yijinghuodong;
import cn.norvemex.purchase.utils.CommonUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.ImageUtils;

import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 义警活动
 */
public class YijinghuodongActivity extends BaseActivity {

	@Override
	protected void initView() {
		setContentView(R.layout.activity_yijinghuodong2);
		initTitleBar("义警活动", Constant.DEFAULT_LEFT_BACK, null);
		// 数据
		final Yijinghuodong data = (Yijinghuodong) getIntent()
				.getSerializableExtra("data");
		// Joined count over getNumber(), e.g. 12/30.
		setText(R.id.tv_number, data.getJoinnumber() + "/" + data.getNumber());
		setText(R.id.tv_title, data.getName());
		setText(R.id.tv_address, data.getStation_name() + "-"
				+ data.getRoom_name());
		setText(R.id.tv_time, data.getCreate_time());
		setText(R.id.tv_content, data.getContent());
		// The grid gets an adapter and click handling only when the image list exists and is
		// non-empty.
		if (data.getImg() != null && data.getImg().size() > 0) {
			GridView listview = (GridView) findViewById(R.id.photos_gridview);
			listview.setAdapter(new CommonAdapter<String>(context,
					data.getImg(), R.layout.item_evalution_img) {

				@Override
				public void convert(BaseViewHolder holder, String itemData,
						int position, ViewGroup parent) {
					holder.setImageByUrl(R.id.iv_img, itemData, ImageUtils.imgOptionsMiddle);
				}
			});
			listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				private PopupWindow pw;
				private ImageView iv;

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						final int position, long id) {
					// The popup is built once and reused; the height is 90% of
					// getScreenSize(context)[1].
					if (pw == null) {
						View image = View
								.inflate(context, R.layout.image_view, null);
						iv = (ImageView) image.findViewById(R.id.image);
						pw = new PopupWindow(image, ViewGroup.LayoutParams.MATCH_PARENT,
								(int) (CommonUtils.getScreenSize(context)[1] * .9),
								true);
						pw.setOnDismissListener(new PopupWindow.OnDismissListener() {
							@Override
							public void onDismiss() {

							}
						});
						iv.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								pw.dismiss();
							}
						});
						pw.setBackgroundDrawable(new BitmapDrawable());
					}
					// Re-registered on every tap so a long press saves the image at the tapped
					// position, not the one from the popup's first use.
					iv.setOnLongClickListener(new View.OnLongClickListener() {

						@Override
						public boolean onLongClick(View v) {
							saveImgAND(data.getImg().get(position));
							return true;
						}
					});
					ImageLoader
							.getInstance()
							.displayImage(
									data.getImg().get(position), iv, ImageUtils.imgOptionsBig);
					// Anchored to the title bar's parent so the popup centres over the whole
					// content area.
					pw.showAtLocation(
							(View) title_bar.getParent(),
							Gravity.CENTER, 0, 0);
				}
			});
		}
	}

	@Override
	protected void initData() {

	}

	@Override
	protected void processClick(View v) {

	}

}
