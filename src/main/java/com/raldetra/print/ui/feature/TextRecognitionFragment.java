/*
 * Picks an image and extracts its text with ML Kit on-device recognition. The Chinese recognizer
 * runs first, and the Latin one is tried when the first fails or finds nothing. Both recognizer
 * clients are created with the view and closed when it is destroyed. The results arrive
 * asynchronously in Task listeners, and every path ends in showTextResult, which displays the text
 * and records it in the process history, or reports that nothing was found.
 */
package com.raldetra.print.ui.feature;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.raldetra.print.databinding.FragmentTextRecognitionBinding;
import com.raldetra.print.util.ProcessHistoryStore;

public class TextRecognitionFragment extends Fragment {
    private FragmentTextRecognitionBinding binding;
    private Uri selectedImageUri;
    private TextRecognizer latinTextRecognizer;
    private TextRecognizer chineseTextRecognizer;

    private final ActivityResultLauncher<String> imagePickerLauncher =
            registerForActivityResult(new ActivityResultContracts.GetContent(), this::handlePickedImageResult);

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        binding = FragmentTextRecognitionBinding.inflate(inflater, container, false);
        // A new pair of clients is created each time the view is created, matching the close calls
        // in onDestroyView.
        latinTextRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        chineseTextRecognizer = TextRecognition.getClient(new ChineseTextRecognizerOptions.Builder().build());
        binding.buttonBack.setOnClickListener(v ->
                Navigation.findNavController(binding.getRoot()).popBackStack());
        binding.textResult.setTextIsSelectable(true);
        // Keep the parent from stealing scroll gestures while the result text is touched.
        binding.textResult.setOnTouchListener((view, event) -> {
            // Each touch event re-asserts the request, so the parent cannot take over mid-gesture.
            view.getParent().requestDisallowInterceptTouchEvent(true);
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL) {
                view.getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Returning false leaves the event to the TextView, so text selection and its own
            // scrolling still work.
            return false;
        });
        binding.buttonPickImage.setOnClickListener(v -> openImagePicker());
        binding.buttonRecognize.setOnClickListener(v -> recognizeText());
        return binding.getRoot();
    }

    private void openImagePicker() {
        imagePickerLauncher.launch("image/*");
    }

    /**
     * The picked Uri is kept for recognition and for the history record in showTextResult.
     */
    private void handlePickedImageResult(@Nullable Uri uri) {
        if (uri == null || binding == null) {
            return;
        }
        selectedImageUri = uri;
        binding.imagePreview.setImageURI(uri);
        binding.textResult.setText("图片已选择，点击识别文字");
    }

    private void recognizeText() {
        if (selectedImageUri == null) {
            binding.textResult.setText("请先选择需要识别的图片");
            return;
        }
        binding.textResult.setText("正在识别文字...");
        try {
            // fromFilePath reads the image from the Uri and throws when it cannot, which the catch
            // below reports as a read failure.
            InputImage image = InputImage.fromFilePath(requireContext(), selectedImageUri);
            // Processing is asynchronous. An empty trimmed result counts as a miss, and the same
            // InputImage is handed to the Latin recognizer.
            chineseTextRecognizer.process(image)
                    .addOnSuccessListener(text -> {
                        String result = normalizeText(text.getText());
                        if (result.isEmpty()) {
                            recognizeLatinText(image);
                            return;
                        }
                        showTextResult(result);
                    })
                    .addOnFailureListener(e -> recognizeLatinText(image));
        } catch (Exception ex) {
            binding.textResult.setText("图片读取失败，请重新选择图片");
        }
    }

    /**
     * A failure here is reported the same way as finding no text.
     */
    private void recognizeLatinText(InputImage image) {
        latinTextRecognizer.process(image)
                .addOnSuccessListener(text -> showTextResult(normalizeText(text.getText())))
                .addOnFailureListener(e -> showTextResult(""));
    }

    /**
     * Treats null as empty and trims the text, so whitespace-only output also triggers the
     * fallback or the no-text message.
     */
    private String normalizeText(@Nullable String text) {
        return text == null ? "" : text.trim();
    }

    private void showTextResult(String result) {
        // Recognition can finish after onDestroyView has cleared binding, so the late result is
        // dropped.
        if (binding == null) {
            return;
        }
        if (result.isEmpty()) {
            binding.textResult.setText("未识别到文字");
            return;
        }
        // History is written only for non-empty results and stores the source image Uri, not the
        // recognized text.
        ProcessHistoryStore.addRecord(requireContext(), "图片转文字", selectedImageUri.toString());
        binding.textResult.setText(result);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closing releases each recognizer client. The null checks cover a view destroyed before
        // onCreateView assigned the clients.
        if (latinTextRecognizer != null) {
            latinTextRecognizer.close();
        }
        if (chineseTextRecognizer != null) {
            chineseTextRecognizer.close();
        }
        binding = null;
    }
}
