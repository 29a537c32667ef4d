/*
 * Drives the invitation features of MainActivity under Robolectric: binding an inviter's code from
 * the profile dialog and the ways it is refused, the commission rules text, the invitees page and
 * its commission figures, the invite poster saved to the gallery, and the welfare page's app list.
 * Accounts are made by Alipay logins; inviteCodeOf logs an inviter in, reads its code from
 * UserDataManager and logs out, so a later login can bind that code as the invitee. The commission
 * test lets the invitee earn by drawing the daily bag, then logs back in as the inviter to read
 * the 20 percent share. Waits are loops that call idle until a view changes or their bound runs
 * out.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.raldetra.print.util.InvitationDialog;
import com.raldetra.print.util.PrivacyConsentManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;

/** The invitation jobs a user follows, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class InvitationJobsTest extends TestBackend {

    @Test
    public void bindingTheInvitersCodeInTheProfileDialogBindsTheUser() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inviter's code is read first, before the invitee logs in.
        String code = inviteCodeOf(main, "inviter-bind@example.com");
        TestBackend.loginWithAlipay(main, "invitee-bind@example.com");
        Dialog dialog = openBindDialog(main);
        // The bind dialog lists both commission levels, 20 percent direct and 5 percent indirect.
        assertEquals("一级享受直邀用户收益的20%\n二级享受间推用户收益的5%",
                ((TextView) dialog.findViewById(R.id.login_commission_rules)).getText().toString());
        bind(dialog, code);
        assertEquals("上级邀请码绑定成功", ShadowToast.getTextOfLatestToast());
        // A successful bind closes the dialog, marks the user bound and hides the profile's bind
        // button.
        assertFalse(dialog.isShowing());
        assertTrue(new UserDataManager(main).isInviteBound());
        assertEquals(View.GONE, main.findViewById(R.id.btn_bind_invitation).getVisibility());
    }

    @Test
    public void bindRefusesAnUnknownCodeTheUsersOwnAndASecondInviter() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String first = inviteCodeOf(main, "inviter-refused-1@example.com");
        String second = inviteCodeOf(main, "inviter-refused-2@example.com");
        TestBackend.loginWithAlipay(main, "invitee-refused@example.com");
        Dialog dialog = openBindDialog(main);
        // An unknown code is refused with a toast, and the dialog stays open, as checked below.
        bind(dialog, "NOSUCHCODE");
        assertEquals("邀请码不存在", ShadowToast.getTextOfLatestToast());
        // The user's own code is refused as well.
        bind(dialog, new UserDataManager(main).getInviteCode());
        assertEquals("不能绑定自己的邀请码", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        assertFalse(new UserDataManager(main).isInviteBound());
        // Binding the first inviter succeeds and closes the dialog, so a new one is opened with
        // InvitationDialog.show to try the second code.
        bind(dialog, first);
        Dialog again = InvitationDialog.show(main, null);
        bind(again, second);
        // Once bound, a second inviter is refused and the dialog stays open.
        assertEquals("已绑定上级邀请码，不可修改", ShadowToast.getTextOfLatestToast());
        assertTrue(again.isShowing());
    }

    @Test
    public void guestProfileListsTheCommissionRates() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle(300);
        TextView rules = main.findViewById(R.id.tv_invitation_rules);
        // The rules come in after the tab opens, so poll up to 100 times 50 ms until the 20% rate
        // appears.
        for (int i = 0; i < 100 && !rules.getText().toString().contains("20%"); i++) idle(50);
        // The fragment checks that the two rate lines sit inside the numbered list, the second one
        // numbered 3 and followed by item 4.
        assertTrue(rules.getText().toString(), rules.getText().toString()
                .contains("、一级享受直邀用户收益的20%\n3、二级享受间推用户收益的5%\n4、"));
    }

    @Test
    public void invitePeopleListsTheInviteeAndTheCommissionOnTheirEarnings() throws Exception {
        PrivacyConsentManager.grantConsent(RuntimeEnvironment.getApplication());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String code = inviteCodeOf(main, "inviter-people@example.com");
        TestBackend.loginWithAlipay(main, "invitee-people@example.com");
        // The row label the inviter will see: the fixed prefix followed by the invitee's user id.
        String invitee = "用户" + new UserDataManager(main).getUserId();
        bind(openBindDialog(main), code);
        // Expected commission: 20 percent of the bag prize to two places with a dot under
        // Locale.US; a prize of 0.30 gives 0.06, and 0.25 gives 0.050, shown as 0.05.
        String commission = String.format(Locale.US, "%.2f",
                new BigDecimal(dailyBagPrize(main)).multiply(new BigDecimal("0.2")));
        logOut(main);

        // Back as the inviter, whose today and total income must both equal this single
        // commission, with yesterday at zero.
        TestBackend.loginWithAlipay(main, "inviter-people@example.com");
        main.findViewById(R.id.btn_invited_people).performClick();
        InvitePeopleActivity people = Robolectric.buildActivity(InvitePeopleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        LinearLayout rows = people.findViewById(R.id.invites_rows);
        // Waits until rows are added, then idles another 200 ms before reading the totals.
        for (int i = 0; i < 100 && rows.getChildCount() == 0; i++) idle(50);
        idle(200);
        assertEquals("共邀请 1 人", text(people, R.id.invites_total));
        assertEquals(commission, text(people, R.id.promotion_today));
        assertEquals("0.00", text(people, R.id.promotion_yesterday));
        assertEquals(commission, text(people, R.id.promotion_income));
        String row = ((TextView) rows.getChildAt(0)).getText().toString();
        // The row starts with the invitee's label and ends with the credited commission.
        assertTrue(row, row.startsWith(invitee) && row.endsWith("+" + commission));
        assertEquals("一级享受直邀用户收益的20%\n二级享受间推用户收益的5%", text(people, R.id.invites_rules));
    }

    @Test
    public void invitePosterWithTheInviteQrIsSavedToTheGallery() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestBackend.loginWithAlipay(main, "inviter-poster@example.com");
        // The code the poster's QR link must carry.
        String code = new UserDataManager(main).getInviteCode();
        main.findViewById(R.id.btn_invited_people).performClick();
        InvitePeopleActivity people = Robolectric.buildActivity(InvitePeopleActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        people.findViewById(R.id.promotion_start).performClick();
        InvitePosterActivity poster = Robolectric.buildActivity(InvitePosterActivity.class,
                shadowOf(people).getNextStartedActivity()).setup().get();
        String ready = "左右滑动选择背景，保存或分享当前海报";
        // Polls up to 200 times 100 ms for the ready status line.
        for (int i = 0; i < 200 && !text(poster, R.id.poster_status).equals(ready); i++) idle(100);
        assertEquals(ready, text(poster, R.id.poster_status));
        // Three background choices are offered.
        assertEquals(3, ((LinearLayout) poster.findViewById(R.id.poster_background_choices)).getChildCount());
        View card = ((androidx.recyclerview.widget.RecyclerView) poster.findViewById(R.id.poster_preview))
                .getLayoutManager().findViewByPosition(0);
        ImageView shown = (ImageView) ((ViewGroup) card).getChildAt(0);
        // The first card's image is checked once its bitmap has loaded and it is on screen more
        // than 100 px tall.
        for (int i = 0; i < 100 && !(shown.getDrawable() instanceof BitmapDrawable); i++) idle(100);
        android.graphics.Rect onScreen = new android.graphics.Rect();
        assertTrue(shown.getGlobalVisibleRect(onScreen) && onScreen.height() > 100 && shown.isShown());
        assertTrue(shown.getDrawable() instanceof BitmapDrawable);
        AppStartTest.save(poster.getWindow().getDecorView(), "invite_poster");

        poster.findViewById(R.id.poster_save).performClick();
        for (int i = 0; i < 100 && !"海报已保存到相册".equals(ShadowToast.getTextOfLatestToast()); i++) idle(100);
        assertEquals("海报已保存到相册", ShadowToast.getTextOfLatestToast());
        Bitmap saved;
        // Queries MediaStore's images; the last row is taken as the saved poster, and its display
        // name must start with the poster prefix.
        try (Cursor cursor = poster.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME}, null, null, null)) {
            assertTrue(cursor.moveToLast());
            assertTrue(cursor.getString(1).startsWith("图灵盒子_邀请海报_"));
            try (InputStream in = poster.getContentResolver().openInputStream(
                    ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)))) {
                saved = BitmapFactory.decodeStream(in);
            }
        }
        // The poster is 900 px wide, and getPixels reads 1440 rows, so the bitmap must be at least
        // that tall.
        assertEquals(900, saved.getWidth());
        int[] pixels = new int[900 * 1440];
        saved.getPixels(pixels, 0, 900, 0, 0, 900, 1440);
        // ZXing binarizes the pixels and decodes the QR code, whose text must be the download link
        // ending in the inviter's code.
        String link = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(900, 1440, pixels)))).getText();
        assertEquals("https://video.app-api.example/api/invite_apk_experiment/download?t=" + code, link);
    }

    @Test
    public void welfarePageListsTheServersAppsWithTheirIconsAndOpensTheDownload() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_welfare);
        idle(300);
        LinearLayout apps = main.findViewById(R.id.ll_video_apk_list);
        for (int i = 0; i < 100 && apps.getChildCount() == 0; i++) idle(50);
        // The server lists two apps; the first one's name, icon and download are checked.
        assertEquals(2, apps.getChildCount());
        View first = apps.getChildAt(0);
        assertEquals("看视频领金币", ((TextView) first.findViewById(R.id.tv_video_apk_name)).getText().toString());
        ImageView icon = first.findViewById(R.id.iv_video_apk_icon);
        for (int i = 0; i < 100 && !(icon.getDrawable() instanceof BitmapDrawable); i++) idle(50);
        assertTrue(icon.getDrawable() instanceof BitmapDrawable);
        first.findViewById(R.id.btn_video_apk_download).performClick();
        // The download button starts an activity whose data is the first app's download address.
        assertEquals("https://download.app-api.example/apk/video.apk", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Watches the ads the welfare page's daily bag asks for, draws it and returns the prize. */
    private static String dailyBagPrize(MainActivity main) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_welfare);
        // Unlike CoinsJobsTest's helper, the cooldown here is waited out on the looper, with up to
        // 1000 idles of 100 ms per ad.
        idle(500);
        View watch = main.findViewById(R.id.btn_watch_video);
        for (int ad = 0; ad < 3; ad++) {
            for (int i = 0; i < 1000 && !watch.isEnabled(); i++) idle(100);
            watch.performClick();
            DialogFragment income = null;
            // The loop header idles after each lookup, up to 300 times, until the income dialog's
            // fragment exists.
            for (int i = 0; i < 300 && income == null; i++, idle(100)) {
                income = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("IncomeDialogHelper");
            }
            // If the dialog never appeared, income is still null here and the test fails with a
            // NullPointerException.
            income.getDialog().findViewById(R.id.iv_dialog_close).performClick();
            idle(200);
        }
        TextView label = main.findViewById(R.id.daily_bag_label);
        for (int i = 0; i < 100 && !label.getText().toString().equals("福袋可开奖"); i++) idle(100);
        main.findViewById(R.id.daily_bag_float).performClick();
        idle(300);
        // The draw button is the first Button found in the latest dialog, the bag panel.
        Button draw = (Button) button(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        draw.performClick();
        // That same button's label changes to the accept text once the prize is drawn.
        for (int i = 0; i < 200 && !draw.getText().toString().equals("开心收下"); i++) idle(100);
        // The prize is the third child of the button's parent, returned without its yuan suffix.
        TextView prize = (TextView) ((ViewGroup) draw.getParent()).getChildAt(2);
        return prize.getText().toString().replace(" 元", "");
    }

    /**
     * Depth-first search in child order for the first Button; null if there is none.
     */
    private static View button(View view) {
        if (view instanceof Button) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = button(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Logs the account in, reads the invite code the app stores for it, and logs out again. */
    private static String inviteCodeOf(MainActivity main, String account) throws Exception {
        TestBackend.loginWithAlipay(main, account);
        String code = new UserDataManager(main).getInviteCode();
        // A login must leave a non-empty invite code before the account is logged out.
        assertFalse(code.isEmpty());
        logOut(main);
        return code;
    }

    /** Logs out through the profile's account dialog. */
    private static void logOut(MainActivity main) throws Exception {
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_profile);
        idle(300);
        // The avatar opens the account dialog, logout asks for confirmation, and confirm ends the
        // session; each step takes the latest dialog shown.
        main.findViewById(R.id.image_avatar).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_account_logout).performClick();
        idle(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_account_confirm).performClick();
        idle(200);
        assertFalse(new UserDataManager(main).isLoggedIn());
    }

    /**
     * Throws if the activity has no TextView with this id.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Waits for the profile's invitation summary, then taps its bind button. */
    private static Dialog openBindDialog(MainActivity main) throws Exception {
        View button = main.findViewById(R.id.btn_bind_invitation);
        // The bind button becomes visible once the summary loads, polled up to 100 times 50 ms.
        for (int i = 0; i < 100 && button.getVisibility() != View.VISIBLE; i++) idle(50);
        button.performClick();
        idle(100);
        // Returns whichever dialog was shown last, expected to be the bind dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Types the code in the bind dialog, confirms and waits for the answer. */
    private static void bind(Dialog dialog, String code) throws Exception {
        ((EditText) dialog.findViewById(R.id.invitation_code_input)).setText(code);
        View confirm = dialog.findViewById(R.id.invitation_confirm);
        confirm.performClick();
        // If the click disabled confirm, wait until it is enabled again, then idle 300 ms more for
        // the toast and the dialog state.
        for (int i = 0; i < 100 && !confirm.isEnabled(); i++) idle(50);
        idle(300);
    }
}
