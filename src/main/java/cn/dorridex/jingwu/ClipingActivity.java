package cn.dorridex.jingwu;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import cn.norvemex.purchase.base.BaseActivity;
import cn.norvemex.purchase.utils.BitmapUtils;
import cn.norvemex.purchase.utils.Constant;
import cn.norvemex.purchase.utils.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Crops the picture under the extra "path" to its centred square. 确定 returns 123 with the JPEG
 * bytes under "bitmap"; 重新选择 returns 321 so the caller opens the picker again.
 */
public class ClipingActivity extends BaseActivity {
	/** Longest side of the returned square, which keeps the bytes small enough for an Intent. */
	private static final int MAX_SIZE = 640;
	private Bitmap clipped;

	@Override
	protected void initView() {
		setContentView(R.layout.activity_cliping);
		initTitleBar("裁剪图片", Constant.DEFAULT_LEFT_BACK, null);
		findViewById(R.id.bt_ok).setOnClickListener(this);
		findViewById(R.id.bt_repick).setOnClickListener(this);
	}

	@Override
	protected void initData() {
		try {
			Bitmap src = BitmapUtils.getImage(getIntentExtra("path"));
			if (src != null) {
				int size = Math.min(src.getWidth(), src.getHeight());
				clipped = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
				if (size > MAX_SIZE) {
					clipped = Bitmap.createScaledBitmap(clipped, MAX_SIZE, MAX_SIZE, true);
				}
				((ImageView) findViewById(R.id.iv_img)).setImageBitmap(clipped);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void processClick(View v) {
		switch (v.getId()) {
		case R.id.bt_ok:
			if (clipped == null) {
				showToast("图片读取失败");
				break;
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			clipped.compress(Bitmap.CompressFormat.JPEG, 90, bos);
			setResult(123, new Intent().putExtra("bitmap", bos.toByteArray()));
			finish();
			break;
		case R.id.bt_repick:
			// The callers only read results that carry an Intent.
			setResult(321, new Intent());
			finish();
			break;
		}
	}

	/** Writes bm as JPEG to FileUtils.getImageFolder()/fileName. */
	public static File saveFile(String fileName, Bitmap bm, Context ctx) throws IOException {
		File file = new File(FileUtils.getImageFolder(), fileName);
		FileOutputStream fos = new FileOutputStream(file);
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
		} finally {
			fos.close();
		}
		return file;
	}
}
