/*
 * An overlay holding the folder list shown while picking local pictures. It inflates its layout
 * into itself and closes through the owning activity when the user presses outside the list.
 */
package com.alvevel.spelling.ui.picture;

import android.content.Context;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.alvevel.spelling.R;

/**
 * 描述：选择本地图片时的对应文件夹
 */
public class PictureCatalogsView extends FrameLayout
{
	private final ListView listCatalog;
	private final SelectLocalPicturesActivity activity;

	public PictureCatalogsView(SelectLocalPicturesActivity activity, Context context)
	{
		super(context);
		this.activity = activity;
		LayoutInflater.from(context).inflate(R.layout.view_picture_catalogs, this, true);
		listCatalog = (ListView) findViewById(R.id.listCatalog);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (event.getAction() == MotionEvent.ACTION_DOWN)
		{
			Rect rect = new Rect();
			// Raw coordinates are used because they are compared with the list's global rectangle,
			// not with this view's local frame.
			int x = (int) event.getRawX();
			int y = (int) event.getRawY();
			listCatalog.getGlobalVisibleRect(rect);
			// 点击列表以外区域时关闭
			if (!rect.contains(x, y))
			{
				activity.toggleCatalogs();
				return true;
			}
		}
		// Presses inside the list and all other actions are left unconsumed.
		return false;
	}

	public ListView getListCatalog()
	{
		return listCatalog;
	}
}
