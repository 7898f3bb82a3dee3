/*
 * Shows a payment QR code as a view added to the activity's root container. The static show
 * methods build it through createDialog and then set the WeChat or Alipay title and icon. The
 * chosen resources and bitmap stay in fields so onShow can rebuild an identical copy in another
 * activity. Closing it posts a QR_DISMISS_BY_CLOSE event on the default EventBus.
 */
package com.alvevel.spelling.util.pay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import cn.cydevex.ui.ViewUtils;

import com.alvevel.spelling.R;
import com.alvevel.spelling.activity.BaseActivity;
import com.alvevel.spelling.app.AppServices;
import com.alvevel.spelling.ui.widget.NewStandardDlg;
import com.obvalia.utils.EnumHolder;

import de.greenrobot.event.EventBus;

public class QrPayDlg extends NewStandardDlg {
    // 图标
    @BindView(R.id.img_icon)
    ImageView imgIcon;
    // 标题
    @BindView(R.id.text_title)
    TextView textTitle;
    // 二维码
    @BindView(R.id.img_qr)
    ImageView imgQr;

    // 标题资源
    private int titleResId;
    // 图标资源
    private int iconResId;
    // 二维码bitmap
    private Bitmap qrBitmap;

    /**
     * Posted inside an EnumHolder when the close button is used, so subscribers can react to the
     * dialog going away.
     */
    public enum DismissReason {
        QR_DISMISS_BY_CLOSE
    }

    public QrPayDlg(@NonNull Context context) {
        super(context);
    }

    public QrPayDlg(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public QrPayDlg(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 微信二维码
     */
    public static void showWeixinQr(Activity act, Bitmap bitmap) {
        QrPayDlg dlg = createDialog(act, bitmap);
        if (null != dlg) {
            dlg.init();
        }
    }

    /**
     * 支付宝二维码
     */
    public static void showAliQr(Activity act, Bitmap bitmap) {
        QrPayDlg dlg = createDialog(act, bitmap);
        if (null != dlg) {
            dlg.showAli();
        }
    }

    /**
     * Returns null when the activity is dead or has no root container, and the show methods then
     * do nothing; otherwise the layout is inflated unattached, added to the container and given
     * the QR bitmap.
     */
    private static QrPayDlg createDialog(Activity act, Bitmap bitmap) {
        QrPayDlg dlg = null;
        if (!BaseActivity.isActivityDead(act)) {
            ViewGroup container = ViewUtils.getRootContainer(act);
            if (null != container) {
                LayoutInflater inflater = LayoutInflater.from(act);
                dlg = (QrPayDlg) inflater.inflate(R.layout.dlg_qr_pay, container, false);
                container.addView(dlg);
                dlg.setQr(bitmap);

                // 充值中不能取消
                dlg.setDimissOnTouch(false);
            }
        }
        return dlg;
    }

    private void init() {
        titleResId = R.string.weixin_qr_pay;
        iconResId= R.drawable.qr_pay_weixin_icon;
        updateView(titleResId,  iconResId);
    }

    private void showAli() {
        titleResId = R.string.ali_qr_pay;
        iconResId= R.drawable.qr_pay_ali_icon;
        updateView(titleResId, iconResId);
    }

    /**
     * Stores the resources as well as applying them, so onShow can pass them on; the icon is
     * decoded through the image service and set as a bitmap.
     */
    private void updateView(int titleResId, int iconResId) {
        this.titleResId = titleResId;
        this.iconResId = iconResId;
        textTitle.setText(titleResId);
        Bitmap bitmap = AppServices.getImageService().loadResourceBitmap(getContext(), iconResId);
        imgIcon.setImageBitmap(bitmap);
    }

    private void setQr(Bitmap bitmap) {
        imgQr.setImageBitmap(bitmap);
        this.qrBitmap = bitmap;
    }

    /**
     * Builds a new dialog in act from the stored bitmap, title and icon rather than moving this
     * view; if act is dead nothing is shown.
     */
    @Override
    public void onShow(Activity act) {
        QrPayDlg dlg = createDialog(act, qrBitmap);
        if (null != dlg) {
            dlg.updateView(titleResId, iconResId);
        }
    }

    /**
     * Removes the view first, then posts the close event so listeners learn of it.
     */
    @Override
    protected void onCloseClick() {
        dismissView(false);
        EventBus.getDefault().post(new EnumHolder(DismissReason.QR_DISMISS_BY_CLOSE));
    }
}
