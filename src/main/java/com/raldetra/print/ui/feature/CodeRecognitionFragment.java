/*
 * Lets the user pick a gallery image or take a camera photo, loads it as an upright Bitmap using
 * its EXIF tag, previews it, and decodes a QR code or barcode from it with ZXing. Both result
 * callbacks go through loadBitmap and then decodeBitmap. decodeBitmap tries rotations, inverted
 * luminance and two binarizers before giving up with NotFoundException. capturedImageUri links
 * each camera launch to its callback: startCameraScan sets it before launching and
 * handleCameraCaptureResult reads it; it is kept in the saved state, so a fragment recreated while
 * the camera app is open still finds the photo. Loading and decoding run on a worker thread and
 * the result is posted back to the view. binding is non-null only between onCreateView and
 * onDestroyView, so the callbacks check it before touching views.
 */
package com.raldetra.print.ui.feature;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.raldetra.print.databinding.FragmentCodeRecognitionBinding;
import com.raldetra.print.util.ProcessHistoryStore;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;

public class CodeRecognitionFragment extends Fragment {
    private FragmentCodeRecognitionBinding binding;
    private ActivityResultLauncher<String> imagePickerLauncher;
    private ActivityResultLauncher<Uri> cameraCaptureLauncher;
    /**
     * Points at the empty cache file the camera app writes into. It is set just before each camera
     * launch and read back in that launch's callback.
     */
    private Uri capturedImageUri;
    private Uri selectedImageUri;

    public CodeRecognitionFragment() {
        // The launchers are registered in the constructor because the Activity Result API requires
        // registration before the fragment is created. Registering later in the lifecycle throws.
        imagePickerLauncher = registerForActivityResult(new ActivityResultContracts.GetContent(), this::handlePickedImageResult);
        cameraCaptureLauncher = registerForActivityResult(new ActivityResultContracts.TakePicture(), this::handleCameraCaptureResult);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        binding = FragmentCodeRecognitionBinding.inflate(inflater, container, false);
        if (savedInstanceState != null) capturedImageUri = savedInstanceState.getParcelable("captured_image_uri");

        binding.buttonBack.setOnClickListener(v -> Navigation.findNavController(binding.getRoot()).popBackStack());
        binding.buttonPickImage.setOnClickListener(v -> openImagePicker());
        binding.buttonTakePhoto.setOnClickListener(v -> startCameraScan());

        return binding.getRoot();
    }

    private void openImagePicker() {
        // The MIME filter limits the picker to images. The callback receives null if the user
        // backs out.
        imagePickerLauncher.launch("image/*");
    }

    private void startCameraScan() {
        try {
            // Each capture gets a fresh temp file, so a new photo never overwrites the previous
            // one.
            capturedImageUri = createCaptureUri(requireContext());
            cameraCaptureLauncher.launch(capturedImageUri);
        } catch (Exception e) {
            binding.textResult.setText("无法打开相机，请重试");
        }
    }

    // 处理从图库返回的图片
    private void handlePickedImageResult(@Nullable Uri uri) {
        // A cancelled pick (null uri) is ignored. So is a result that arrives after the view was
        // destroyed.
        if (uri == null || binding == null) {
            return;
        }
        selectedImageUri = uri;
        binding.imagePreview.setImageURI(uri);
        View root = binding.getRoot();
        new Thread(() -> {
            try {
                String result = decodeBitmap(loadBitmap(uri));
                root.post(() -> { if (binding != null) showDecodeResult(result, uri.toString()); });
            } catch (Exception | OutOfMemoryError e) {
                root.post(() -> { if (binding != null) binding.textResult.setText("未识别到二维码/条码内容"); });
            }
        }).start();
    }

    private void handleCameraCaptureResult(Boolean success) {
        if (binding == null) {
            return;
        }
        // success is false when the user cancels the camera. It is a Boolean wrapper, and
        // Boolean.TRUE.equals also treats null as failure.
        if (!Boolean.TRUE.equals(success) || capturedImageUri == null) {
            binding.textResult.setText("未拍摄图片");
            return;
        }
        selectedImageUri = capturedImageUri;
        binding.imagePreview.setImageURI(capturedImageUri);
        Uri captured = capturedImageUri;
        View root = binding.getRoot();
        new Thread(() -> {
            try {
                String result = decodeBitmap(loadBitmap(captured));
                // For camera shots the history source is a fixed label, while gallery picks record
                // the URI string.
                root.post(() -> { if (binding != null) showDecodeResult(result, "相机拍照"); });
            } catch (Exception | OutOfMemoryError e) {
                root.post(() -> { if (binding != null) binding.textResult.setText("未识别到二维码/条码内容，请让二维码更清晰并占据画面中央"); });
            }
        }).start();
    }

    // 通过 content uri 读取 bitmap，并按 EXIF 修正方向
    private Bitmap loadBitmap(Uri uri) throws Exception {
        // The stream is closed by try-with-resources. applyExifOrientation opens a second stream
        // because decodeStream has already consumed this one.
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                throw new IllegalArgumentException("empty image stream");
            }
            // Decodes at full resolution with no sampling, so the barcode decoders see every
            // pixel.
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            if (bitmap == null) {
                throw new IllegalArgumentException("bitmap decode failed");
            }
            return applyExifOrientation(uri, bitmap);
        }
    }

    /**
     * 采用“多候选 bitmap + 多种 ZXing Binarizer”识别：先识别原图，失败后依次尝试旋转后的图片。
     */
    private String decodeBitmap(Bitmap sourceBitmap) throws NotFoundException {
        // Each candidate gets four decodes: HybridBinarizer and GlobalHistogramBinarizer on the
        // normal luminance, then both on inverted luminance. An image with no code therefore costs
        // 4 attempts for the original plus 12 for the three rotations, 16 in all.
        Map<DecodeHintType, Object> hints = buildDecodeHints();
        try {
            return decodeCandidate(sourceBitmap, hints);
        } catch (NotFoundException ignored) {
            // Rotations are tried only after the upright image fails.
            return decodeRotatedCandidates(sourceBitmap, hints);
        }
    }

    // hints 让 ZXing 更愿意尝试困难图片，并覆盖常见的一维码和二维码类型。
    private Map<DecodeHintType, Object> buildDecodeHints() {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(
                BarcodeFormat.QR_CODE,
                BarcodeFormat.DATA_MATRIX,
                BarcodeFormat.AZTEC,
                BarcodeFormat.PDF_417,
                BarcodeFormat.CODE_128,
                BarcodeFormat.CODE_39,
                BarcodeFormat.EAN_13,
                BarcodeFormat.EAN_8,
                BarcodeFormat.UPC_A,
                BarcodeFormat.UPC_E
        ));
        return hints;
    }

    private String decodeRotatedCandidates(Bitmap sourceBitmap, Map<DecodeHintType, Object> hints) throws NotFoundException {
        float[] angles = new float[]{90f, 180f, 270f};
        for (float angle : angles) {
            // Each rotation is a new full-size bitmap built from the source, and 90 and 270
            // degrees swap its width and height; it is recycled once tried.
            Bitmap rotated = rotateBitmap(sourceBitmap, angle);
            try {
                return decodeCandidate(rotated, hints);
            } catch (NotFoundException ignored) {

            } finally {
                rotated.recycle();
            }
        }
        // Reached only when all three rotations failed every decode attempt.
        throw NotFoundException.getNotFoundInstance();
    }

    private String decodeCandidate(Bitmap bitmap, Map<DecodeHintType, Object> hints) throws NotFoundException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Needs width*height ints: a 4000x3000 photo takes 12,000,000 ints, or 48 MB, per
        // candidate.
        int[] pixels = new int[width * height];
        // Stride equals width, so rows are packed back to back as RGBLuminanceSource expects.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            return decodeSource(source, hints);
        } catch (NotFoundException ignored) {

            // Inverted luminance handles light codes on a dark background. A miss here propagates
            // NotFoundException to the caller.
            return decodeSource(source.invert(), hints);
        }
    }

    private String decodeSource(LuminanceSource source, Map<DecodeHintType, Object> hints) throws NotFoundException {
        try {

            return decodeBinaryBitmap(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException ignored) {

            // GlobalHistogramBinarizer applies one threshold to the whole image and can succeed
            // where the local HybridBinarizer fragments the code.
            return decodeBinaryBitmap(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints);
        }
    }

    private String decodeBinaryBitmap(BinaryBitmap bitmap, Map<DecodeHintType, Object> hints) throws NotFoundException {
        // A new reader is created for each attempt and given the shared hints. decodeWithState
        // then reuses those hints instead of re-reading them.
        MultiFormatReader reader = new MultiFormatReader();
        reader.setHints(hints);
        try {
            return reader.decodeWithState(bitmap).getText();
        } finally {
            // reset runs even when decoding throws, clearing the reader's per-decode state.
            reader.reset();
        }
    }

    private Uri createCaptureUri(Context context) throws Exception {
        File imageDir = new File(context.getCacheDir(), "captured_images");
        // exists is checked first because mkdirs returns false when the directory is already
        // there.
        if (!imageDir.exists() && !imageDir.mkdirs()) {
            throw new IllegalStateException("capture dir create failed");
        }
        // createTempFile inserts a generated part between the prefix and suffix, so each capture
        // gets a distinct name.
        File imageFile = File.createTempFile("barcode_", ".jpg", imageDir);
        // The authority must match a FileProvider declared for this package whose paths cover this
        // cache subfolder. Otherwise getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", imageFile);
    }

    /**
     * 读取 EXIF orientation，并把 bitmap 手动旋转回正确方向。
     * orientation 常见值是 1=正常, 6=顺时针90度, 8=顺时针270度。
     */
    private Bitmap applyExifOrientation(Uri uri, Bitmap bitmap) {
        // A missing stream, or any read or parse error, returns the bitmap unchanged instead of
        // failing the scan.
        try (InputStream inputStream = requireContext().getContentResolver().openInputStream(uri)) {
            if (inputStream == null) {
                return bitmap;
            }
            ExifInterface exif = new ExifInterface(inputStream);
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Matrix matrix = new Matrix();
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                matrix.postRotate(90);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                matrix.postRotate(180);
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                matrix.postRotate(270);
            } else {
                // Normal, undefined and mirrored orientations all keep the bitmap as decoded.
                return bitmap;
            }
            // createBitmap shifts the rotated result back to start at 0,0. For 90 and 270 degrees
            // the dimensions swap, so 4000x3000 becomes 3000x4000.
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return bitmap;
        }
    }

    private Bitmap rotateBitmap(Bitmap sourceBitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(sourceBitmap, 0, 0, sourceBitmap.getWidth(), sourceBitmap.getHeight(), matrix, true);
    }

    private void showDecodeResult(String content, String source) {
        // The history record stores the category label and the source, not the decoded text.
        ProcessHistoryStore.addRecord(requireContext(), "二维码/条码", source);
        binding.textResult.setText("识别结果：" + content);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("captured_image_uri", capturedImageUri);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the view tree. Result callbacks that arrive later see null
        // and return early.
        binding = null;
    }
}
