/*
 * Opens MainActivity under Robolectric and drives the home screen's tool cards: text recognition,
 * QR code reading, drawing on an image, and editing a picture and saving it to the album. The
 * pictures are made here, text by words and QR codes by ZXing's writer in qr, and pick hands them
 * to the app as content URIs answering its image-picker intent. Recognition finishes later than
 * the click, so recognise and codeResult idle in 100 ms steps, up to 300 times, until the result
 * text changes. ProcessHistoryStore's count shows that a successful recognition is recorded and a
 * failed one is not.
 */
package com.raldetra.print;

import static com.raldetra.print.TestBackend.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.raldetra.print.ui.feature.ImageEditOverlayView;
import com.raldetra.print.util.ProcessHistoryStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

/** The home screen's photo tools, each from its card to what the user sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
public class HomeJobsTest extends TestBackend {

    @Test
    public void textRecognitionShowsThePicturesWordsAndRecordsThem() throws Exception {
        // The year is in the text so digits are checked along with letters.
        String shown = recognise(words("HELLO PRINT 2026"));
        assertTrue(shown, shown.contains("HELLO") && shown.contains("PRINT") && shown.contains("2026"));
        assertEquals(1, ProcessHistoryStore.getTotalCount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void textRecognitionOfABlankPictureFindsNoText() throws Exception {
        // A blank white picture gives the no-text message and adds nothing to the history.
        assertEquals("未识别到文字", recognise(words("")));
        assertEquals(0, ProcessHistoryStore.getTotalCount(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void codeRecognitionReadsAQrCode() throws Exception {
        MainActivity main = open(R.id.card_code);
        pick(main, qr("https://print.test/qr?id=7"));
        assertEquals("识别结果：https://print.test/qr?id=7", codeResult(main));
        assertEquals(1, ProcessHistoryStore.getTotalCount(main));
    }

    @Test
    public void cameraShotIsReadOffTheMainThreadEvenIfTheScreenIsRecreatedWhileTheCameraIsOpen() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle(500);
        controller.get().findViewById(R.id.card_code).performClick();
        idle(500);
        // The take-photo button starts the camera for a result with an output URI, and the test
        // writes a QR PNG there as a camera would.
        controller.get().findViewById(R.id.button_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(controller.get()).getNextStartedActivityForResult();
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = controller.get().getContentResolver().openOutputStream(photo)) {
            qr("https://print.test/qr?id=8").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Recreating the activity while the camera is open checks that the new instance still
        // handles the shot.
        controller.recreate();
        idle(500);
        MainActivity main = controller.get();
        // The result comes with no data intent, since the photo is read from the output URI.
        shadowOf(main).callOnActivityResult(camera.requestCode, Activity.RESULT_OK, null);
        // Right after the result is delivered the text is still empty, so the decode did not run
        // on the main thread; codeResult then waits for it.
        assertEquals("", ((TextView) main.findViewById(R.id.text_result)).getText().toString());
        assertEquals("识别结果：https://print.test/qr?id=8", codeResult(main));
    }

    @Test
    public void drawnStrokeIsSavedAsWideAsItIsShown() {
        ImageEditOverlayView overlay = new ImageEditOverlayView(RuntimeEnvironment.getApplication());
        new FrameLayout(RuntimeEnvironment.getApplication()).addView(overlay);
        // A 100 by 100 px view, and the stroke runs across it at y = 50 from x = 10 to x = 90.
        overlay.layout(0, 0, 100, 100);
        overlay.setMode(ImageEditOverlayView.Mode.DRAW);
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 90, 50, 0));
        overlay.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 90, 50, 0));
        // The saved bitmap is 400 px square, four times the view, so drawOnBitmap must scale the
        // stroke by four.
        Bitmap saved = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        overlay.drawOnBitmap(saved);
        int rows = 0;
        // Counts pixels with alpha above 128 down column x = 200, which the scaled stroke crosses
        // at y = 200.
        for (int y = 0; y < 400; y++) if (Color.alpha(saved.getPixel(200, y)) > 128) rows++;
        // The brush is 4dp, 6 px at hdpi, so 24 px on a picture four times the view's size.
        assertTrue("stroke rows " + rows, rows >= 20 && rows <= 28);
    }

    @Test
    public void editedImageIsSavedAndListedInTheAlbum() throws Exception {
        Bitmap red = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        MainActivity main = open(R.id.card_edit);
        pick(main, red);
        TextView status = main.findViewById(R.id.text_editor_status);
        // The picture is rotated and made grayscale before saving; the checks cover only the save
        // and the album entry.
        main.findViewById(R.id.button_rotate_right).performClick();
        main.findViewById(R.id.button_grayscale).performClick();
        main.findViewById(R.id.button_save_image).performClick();
        idle(200);
        assertEquals("已保存", status.getText().toString());

        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_notifications);
        idle(500);
        GridLayout grid = main.findViewById(R.id.album_grid);
        // One album item: the picture saved in this test.
        assertEquals(1, grid.getChildCount());
        TextView title = grid.getChildAt(0).findViewById(R.id.text_album_item_title);
        assertTrue(title.getText().toString().startsWith("edited_"));
    }

    private static String recognise(Bitmap picture) throws Exception {
        MainActivity main = open(R.id.card_ocr);
        pick(main, picture);
        main.findViewById(R.id.button_recognize).performClick();
        TextView result = main.findViewById(R.id.text_result);
        // Polls up to 300 times 100 ms, 30 s of looper time, while the text is still the
        // in-progress message.
        for (int i = 0; i < 300 && result.getText().toString().equals("正在识别文字..."); i++) idle(100);
        return result.getText().toString();
    }

    private static Bitmap qr(String text) throws Exception {
        // The 300 by 300 matrix is copied pixel by pixel, black where a module is set and white
        // elsewhere.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        Bitmap qr = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 300; y++) qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        return qr;
    }

    /** Waits for the code tool's result line. */
    private static String codeResult(MainActivity main) throws Exception {
        TextView result = main.findViewById(R.id.text_result);
        // Waits while the result is empty, up to 300 idles of 100 ms.
        for (int i = 0; i < 300 && result.getText().length() == 0; i++) idle(100);
        return result.getText().toString();
    }

    private static Bitmap words(String text) {
        // A 900 by 200 white canvas with 80 px anti-aliased text on the baseline at 130; an empty
        // string draws nothing, which gives the blank case.
        Bitmap bitmap = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setTextSize(80);
        paint.setAntiAlias(true);
        canvas.drawText(text, 40, 130, paint);
        return bitmap;
    }

    private static MainActivity open(int card) throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        main.findViewById(card).performClick();
        idle(500);
        return main;
    }

    /** Picks the picture in the tool's image picker, as the gallery hands it back. */
    private static void pick(MainActivity main, Bitmap picture) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        // nanoTime keeps each URI distinct, so each pick gets its own registration.
        Uri uri = Uri.parse("content://test/picked-" + System.nanoTime() + ".png");
        // The supplier makes a new stream on every open, so the app can read the picture more than
        // once.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri,
                () -> new ByteArrayInputStream(png.toByteArray()));
        main.findViewById(R.id.button_pick_image).performClick();
        ShadowActivity shadow = shadowOf(main);
        // Answers the picker intent the app started with RESULT_OK and the URI, as a gallery
        // would.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
        idle(300);
    }
}
