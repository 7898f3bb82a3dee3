/*
 * Aliases for this library's generated R values, grouped by resource type into static nested
 * classes. Each constant is assigned straight from the matching R field, so the names must match
 * the resource names exactly. A new resource needs a line here before callers can use it through
 * these classes, and renaming or removing a resource breaks compilation here first.
 */
package cn.cydevex.res;

/**
 * The library's resource ids under the names its widgets use; each is the aapt-generated R value.
 */
public final class AppResources {

    /**
     * The private constructor means no instances exist; only the static nested classes are used.
     */
    private AppResources() {
    }

    /**
     * View ids that the library's layouts declare, which widgets look up with findViewById.
     */
    public static final class IdRes {
        public static final int alertDlgFrame = R.id.alertDlgFrame;
        public static final int alertDlgRoot = R.id.alertDlgRoot;
        public static final int bnCancel = R.id.bnCancel;
        public static final int bnConfirm = R.id.bnConfirm;
        public static final int checkBox = R.id.checkBox;
        public static final int dividerLine = R.id.dividerLine;
        public static final int dlgFrame = R.id.dlgFrame;
        public static final int etInput = R.id.etInput;
        public static final int id_stickynavlayout_indicator = R.id.id_stickynavlayout_indicator;
        public static final int id_stickynavlayout_innerscrollview = R.id.id_stickynavlayout_innerscrollview;
        public static final int id_stickynavlayout_topview = R.id.id_stickynavlayout_topview;
        public static final int id_stickynavlayout_viewpager = R.id.id_stickynavlayout_viewpager;
        public static final int imageProgress = R.id.imageProgress;
        public static final int imvTitleIcon = R.id.imvTitleIcon;
        public static final int ivIcon = R.id.ivIcon;
        public static final int layoutRoot = R.id.layoutRoot;
        public static final int rootView = R.id.rootView;
        public static final int textMessage = R.id.textMessage;
        public static final int textProgress = R.id.textProgress;
        public static final int title = R.id.title;
        public static final int tvItem = R.id.tvItem;
        public static final int tvMessage = R.id.tvMessage;
        public static final int tvTitle = R.id.tvTitle;
        public static final int vMask = R.id.vMask;
        public static final int vTitleDivider = R.id.vTitleDivider;
        public static final int vgActionContainer = R.id.vgActionContainer;
        public static final int vgTitle = R.id.vgTitle;
        public static final int viewActionSheet = R.id.viewActionSheet;
        public static final int viewButtonDivider = R.id.viewButtonDivider;
        public static final int viewEditSheet = R.id.viewEditSheet;
        public static final int viewProgressHub = R.id.viewProgressHub;
        public static final int viewTipsDlg = R.id.viewTipsDlg;
        public static final int view_alert_dlg = R.id.view_alert_dlg;
        public static final int view_input_alert_dlg = R.id.view_input_alert_dlg;
        public static final int view_palfish_select_sheet = R.id.view_palfish_select_sheet;
        public static final int view_progress_hub = R.id.view_progress_hub;
        public static final int imvClose = R.id.imvClose;
        public static final int ivBack = R.id.ivBack;
        public static final int ivRight = R.id.ivRight;
        public static final int ivRight2 = R.id.ivRight2;
        public static final int navigator = R.id.navigator;
        public static final int pBar = R.id.pBar;
        public static final int vgWebViewContainer = R.id.vgWebViewContainer;
        public static final int wvWebPage = R.id.wvWebPage;
    }

    /**
     * Layout ids that the dialogs, sheets, progress view and web view fragment inflate.
     */
    public static final class LayoutRes {
        public static final int view_action_sheet = R.layout.view_action_sheet;
        public static final int view_action_sheet_item = R.layout.view_action_sheet_item;
        public static final int view_alert_dlg = R.layout.view_alert_dlg;
        public static final int view_edit_sheet = R.layout.view_edit_sheet;
        public static final int view_edit_sheet_item = R.layout.view_edit_sheet_item;
        public static final int view_input_alert_dlg = R.layout.view_input_alert_dlg;
        public static final int view_progress_hud = R.layout.view_progress_hud;
        public static final int view_select_sheet_lib = R.layout.view_select_sheet_lib;
        public static final int view_tips_dlg = R.layout.view_tips_dlg;
        public static final int fragment_webview_lib = R.layout.fragment_webview_lib;
    }

    /**
     * Animation ids.
     */
    public static final class AnimRes {
        public static final int base_slide_right_out = R.anim.base_slide_right_out;
    }

    /**
     * String id used as the alert dialog's default title.
     */
    public static final class StringRes {
        public static final int alert_dlg_default_title = R.string.alert_dlg_default_title;
    }

    /**
     * A second group of string ids, named in lower case like R's own inner class, for prompts
     * about the file chooser, camera, photos, permissions and saving pictures. It is separate from
     * StringRes, so each string must be looked up in the group that holds it.
     */
    public static final class string {
        public static final int file_chooser = R.string.file_chooser;
        public static final int im_camera = R.string.im_camera;
        public static final int im_photo = R.string.im_photo;
        public static final int permission_camera_deny = R.string.permission_camera_deny;
        public static final int permission_grant_audio_prompt = R.string.permission_grant_audio_prompt;
        public static final int permission_require = R.string.permission_require;
        public static final int permission_storage_deny_for_save = R.string.permission_storage_deny_for_save;
        public static final int permission_storage_take_photo = R.string.permission_storage_take_photo;
        public static final int save_picture = R.string.save_picture;
        public static final int save_to = R.string.save_to;
    }

    /**
     * Drawable ids. Several come in pairs that differ only by a _night suffix, so a caller picks
     * one of the pair.
     */
    public static final class DrawableRes {
        public static final int item_sheet_selector = R.drawable.item_sheet_selector;
        public static final int item_sheet_selector_night = R.drawable.item_sheet_selector_night;
        public static final int loading = R.drawable.loading;
        public static final int sheet_bg = R.drawable.sheet_bg;
        public static final int sheet_bg_night = R.drawable.sheet_bg_night;
    }

    /**
     * Color ids.
     */
    public static final class ColorRes {
        public static final int dark_50 = R.color.dark_50;
        public static final int divide_line_day = R.color.divide_line_day;
        public static final int gray_80 = R.color.gray_80;
    }

    /**
     * Dialog theme style id.
     */
    public static final class StyleRes {
        public static final int ThemeHoloLightDialog = R.style.ThemeHoloLightDialog;
    }

    /**
     * Styleable entries follow R's usual form: the array lists the view's attributes, and each int
     * indexes into it.
     */
    public static final class Styleable {
        /**
         * Pass this array to obtainStyledAttributes when reading a PictureView's XML attributes.
         */
        public static final int[] PictureView = R.styleable.PictureView;
        /**
         * Index into the TypedArray that obtainStyledAttributes returns for PictureView. For
         * example, getBoolean with this index and a false default reads the square attribute.
         */
        public static final int PictureView_square = R.styleable.PictureView_square;
    }
}
