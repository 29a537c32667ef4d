/*
 * Lets the user pick an image with the system content picker, preview rotation, flips and colour
 * changes on it, and save a rendered copy to the shared gallery. The edits exist only as the five
 * fields below. Each button handler changes one field and calls updatePreview, which maps the
 * fields onto view transforms and a colour filter without touching pixels. Saving replays the same
 * fields on a freshly decoded bitmap in applyEdits, lets the overlay draw onto a mutable copy,
 * writes a JPEG through MediaStore and records the new Uri in the process history. Every edit
 * handler returns early until an image has been picked.
 */
package com.raldetra.print.ui.feature;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.raldetra.print.databinding.FragmentImageEditorBinding;
import com.raldetra.print.util.ImmersiveMode;
import com.raldetra.print.util.ProcessHistoryStore;

import java.io.InputStream;
import java.io.OutputStream;

public class ImageEditorFragment extends Fragment {
    private FragmentImageEditorBinding binding;
    private Uri selectedImageUri;
    /**
     * Cumulative rotation in degrees. Each rotate button adds or subtracts 90 with no wrapping, so
     * four right turns give 360, which both View.setRotation and Matrix.postRotate treat like 0.
     */
    private float rotationDegrees;
    private boolean enhanced;
    private boolean grayscale;
    private boolean flippedHorizontal;
    private boolean flippedVertical;

    /**
     * Registered as a field initializer so that registration happens before the fragment starts,
     * as the Activity Result API requires. The result is the picked Uri, or null when the user
     * cancels.
     */
    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::handlePickedImageResult);

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = FragmentImageEditorBinding.inflate(inflater, container, false);
        // Pops the navigation back stack rather than finishing the activity.
        binding.buttonBack.setOnClickListener(v ->
                Navigation.findNavController(binding.getRoot()).popBackStack());
        binding.buttonPickImage.setOnClickListener(v -> openImagePicker());
        binding.buttonRotateLeft.setOnClickListener(v -> rotateImage(-90f));
        binding.buttonRotateRight.setOnClickListener(v -> rotateImage(90f));
        binding.buttonFlipHorizontal.setOnClickListener(v -> flipHorizontal());
        binding.buttonFlipVertical.setOnClickListener(v -> flipVertical());
        binding.buttonFilter.setOnClickListener(v -> toggleEnhance());
        binding.buttonGrayscale.setOnClickListener(v -> toggleGrayscale());
        binding.buttonText.setOnClickListener(v -> showTextInputDialog());
        binding.buttonDraw.setOnClickListener(v -> enableDrawingMode());
        binding.buttonReset.setOnClickListener(v -> resetEdits());
        binding.buttonSaveImage.setOnClickListener(v -> saveEditedImage());
        return binding.getRoot();
    }

    private void openImagePicker() {
        imagePickerLauncher.launch("image/*");
    }

    /**
     * binding can be null if the result arrives after onDestroyView, so both checks guard against
     * touching a destroyed view.
     */
    private void handlePickedImageResult(@Nullable Uri uri) {
        if (uri == null || binding == null) {
            return;
        }
        selectedImageUri = uri;
        binding.imagePreview.setImageURI(uri);
        // A new image starts from a clean state. resetEdits zeroes every edit field and clears the
        // overlay, and its status text is then overwritten by the line below.
        resetEdits();
        binding.textEditorStatus.setText("图片已选择");
    }

    private void rotateImage(float degrees) {
        if (selectedImageUri == null) {
            return;
        }
        rotationDegrees += degrees;
        updatePreview();
        binding.textEditorStatus.setText("已旋转");
    }

    private void flipHorizontal() {
        if (selectedImageUri == null) {
            return;
        }
        flippedHorizontal = !flippedHorizontal;
        updatePreview();
        binding.textEditorStatus.setText("已水平翻转");
    }

    private void flipVertical() {
        if (selectedImageUri == null) {
            return;
        }
        flippedVertical = !flippedVertical;
        updatePreview();
        binding.textEditorStatus.setText("已垂直翻转");
    }

    private void toggleEnhance() {
        if (selectedImageUri == null) {
            return;
        }
        enhanced = !enhanced;
        updatePreview();
        binding.textEditorStatus.setText(enhanced ? "已增强色彩" : "已取消增强");
    }

    private void toggleGrayscale() {
        if (selectedImageUri == null) {
            return;
        }
        grayscale = !grayscale;
        updatePreview();
        binding.textEditorStatus.setText(grayscale ? "已切换黑白" : "已恢复彩色");
    }

    private void showTextInputDialog() {
        if (selectedImageUri == null) {
            binding.textEditorStatus.setText("请先选择图片");
            return;
        }
        EditText input = new EditText(requireContext());
        input.setSingleLine(false);
        input.setMinLines(2);
        input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        input.setHint("输入要添加到图片上的文字");
        // Converts 18dp to pixels and uses half that for top and bottom. For example, at density 2
        // the sides get 36px and the top and bottom 18px.
        int horizontal = dp(18);
        int vertical = horizontal / 2;
        input.setPadding(horizontal, vertical, horizontal, vertical);
        AlertDialog dialog = new AlertDialog.Builder(requireContext())
                .setTitle("添加文字")
                .setView(input)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", (dialogInterface, which) -> {
                    // trim() means whitespace-only input counts as empty. The dialog still closes,
                    // because a positive button dismisses an AlertDialog by default.
                    String text = input.getText().toString().trim();
                    if (text.isEmpty()) {
                        binding.textEditorStatus.setText("文字不能为空");
                        return;
                    }
                    // The overlay receives the text, and the status asks the user to tap the image
                    // to place it.
                    binding.imageOverlay.prepareText(text);
                    binding.textEditorStatus.setText("点击图片放置文字");
                })
                .create();
        // The cast requires the host activity to be an AppCompatActivity; the callback moves focus
        // into the input field.
        ImmersiveMode.showDialog(dialog, (AppCompatActivity) requireActivity(), dialogInterface -> input.requestFocus());
    }

    private void enableDrawingMode() {
        if (selectedImageUri == null) {
            binding.textEditorStatus.setText("请先选择图片");
            return;
        }
        binding.imageOverlay.setMode(ImageEditOverlayView.Mode.DRAW);
        binding.textEditorStatus.setText("已开启自由书写");
    }

    /**
     * Edits are shown only at the view level. Rotation and negative scale turn and mirror the
     * ImageView around its pivot, and colour goes through a ColorMatrix filter, so the displayed
     * drawable stays the original image.
     */
    private void updatePreview() {
        if (binding == null) {
            return;
        }
        binding.imagePreview.setRotation(rotationDegrees);
        binding.imagePreview.setScaleX(flippedHorizontal ? -1f : 1f);
        binding.imagePreview.setScaleY(flippedVertical ? -1f : 1f);

        if (enhanced) {
            ColorMatrix matrix = new ColorMatrix();
            // A saturation of 1.35 boosts colour by 35%. When grayscale is also on, postConcat
            // applies a zero-saturation matrix after it, so the preview ends up gray.
            matrix.setSaturation(1.35f);
            if (grayscale) {
                ColorMatrix bw = new ColorMatrix();
                bw.setSaturation(0f);
                matrix.postConcat(bw);
            }
            binding.imagePreview.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else if (grayscale) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0f);
            binding.imagePreview.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            binding.imagePreview.clearColorFilter();
        }
    }

    /**
     * Restores both the fields and the view transforms so that the preview and a later save agree.
     * The status text depends on whether an image has been picked yet.
     */
    private void resetEdits() {
        if (binding == null) {
            return;
        }
        rotationDegrees = 0f;
        enhanced = false;
        grayscale = false;
        flippedHorizontal = false;
        flippedVertical = false;
        binding.imagePreview.setRotation(0f);
        binding.imagePreview.setScaleX(1f);
        binding.imagePreview.setScaleY(1f);
        binding.imagePreview.clearColorFilter();
        binding.imageOverlay.clear();
        binding.textEditorStatus.setText(selectedImageUri == null ? "请选择图片" : "已重置");
    }

    private void saveEditedImage() {
        if (selectedImageUri == null || binding == null) {
            return;
        }
        try {
            // Decodes again from the Uri each time rather than reading the preview, so the saved
            // image is the full decoded bitmap with the edits reapplied.
            Bitmap source = loadBitmap(selectedImageUri);
            // copy(ARGB_8888, true) yields a mutable bitmap. The overlay must draw onto this copy,
            // because a decoded or transformed bitmap may be immutable and a Canvas needs a
            // mutable target. The intermediate full-size bitmaps are recycled as soon as they are
            // copied, and running out of memory reports a failed save.
            Bitmap transformed = applyEdits(source);
            Bitmap edited = transformed.copy(Bitmap.Config.ARGB_8888, true);
            if (transformed != source) transformed.recycle();
            source.recycle();
            binding.imageOverlay.drawOnBitmap(edited);
            Uri result = saveBitmapToGallery(edited);
            edited.recycle();
            ProcessHistoryStore.addRecord(requireContext(), "图片编辑", result.toString());
            binding.textEditorStatus.setText("已保存");
        } catch (Exception | OutOfMemoryError ex) {
            binding.textEditorStatus.setText("保存失败");
        }
    }

    private Bitmap loadBitmap(Uri uri) throws Exception {
        // try-with-resources closes the stream after decoding. openInputStream can return null,
        // which is turned into an exception so that saveEditedImage reports failure.
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("empty image stream");
            }
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    /**
     * The flip is applied first, around the bitmap centre, and the rotation second, about the
     * origin. createBitmap then shifts the result to fit its transformed bounds, so a 90° turn of
     * a 400×300 image yields a 300×400 bitmap.
     */
    private Bitmap applyEdits(Bitmap source) {
        Matrix matrix = new Matrix();
        matrix.postScale(
                flippedHorizontal ? -1f : 1f,
                flippedVertical ? -1f : 1f,
                source.getWidth() / 2f,
                source.getHeight() / 2f
        );
        matrix.postRotate(rotationDegrees);
        Bitmap transformed = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        // With no colour edit, the geometrically transformed bitmap is returned as it is.
        if (!enhanced && !grayscale) {
            return transformed;
        }
        // getConfig() can return null, so ARGB_8888 is the fallback when creating the target
        // bitmap.
        Bitmap.Config config = transformed.getConfig() == null ? Bitmap.Config.ARGB_8888 : transformed.getConfig();
        Bitmap result = Bitmap.createBitmap(transformed.getWidth(), transformed.getHeight(), config);
        Canvas canvas = new Canvas(result);
        ColorMatrix colorMatrix = new ColorMatrix();
        // Grayscale takes precedence here: with both flags on, a single zero-saturation pass is
        // used.
        colorMatrix.setSaturation(grayscale ? 0f : 1.35f);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        canvas.drawBitmap(transformed, 0, 0, paint);
        return result;
    }

    private Uri saveBitmapToGallery(Bitmap bitmap) throws Exception {
        ContentValues values = new ContentValues();
        // The current time in milliseconds makes each file name distinct across saves.
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "edited_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is only supported from API 29 (Q). On older devices the image goes to the
        // collection's default location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/图灵盒子");
        }
        Uri uri = requireContext().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            throw new IllegalStateException("gallery insert failed");
        }
        try (OutputStream outputStream = requireContext().getContentResolver().openOutputStream(uri)) {
            if (outputStream == null) {
                throw new IllegalStateException("gallery output failed");
            }
            // Encodes as JPEG at quality 92 directly into the MediaStore entry; the stream is
            // closed by try-with-resources.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 92, outputStream);
        }
        return uri;
    }

    /**
     * Rounds density-scaled pixels to the nearest whole number, so 18dp at density 2.75 gives
     * 49.5, which rounds to 50.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        binding = null;
    }
}
