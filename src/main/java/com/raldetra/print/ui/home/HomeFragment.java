/*
 * The home tab: four feature cards that open text recognition, code recognition, the image editor
 * and batch file processing in the album, a settings button that opens the profile tab, and the
 * daily bag entry. The daily bag is the home promotion: it resumes with the fragment unless the
 * login welcome dialog holds promotions back, and MainActivity resumes it when that dialog closes.
 */
package com.raldetra.print.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.raldetra.print.R;
import com.raldetra.print.databinding.FragmentHomeBinding;
import com.raldetra.print.util.DailyBagHelper;
import com.raldetra.print.util.WelfareWelcomeDialog;

public class HomeFragment extends Fragment {
    private FragmentHomeBinding binding;
    private DailyBagHelper dailyBag;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentHomeBinding.inflate(inflater, container, false);
        binding.cardOcr.setOnClickListener(v -> navigate(R.id.navigation_text_recognition, null));
        binding.cardCode.setOnClickListener(v -> navigate(R.id.navigation_code_recognition, null));
        binding.cardEdit.setOnClickListener(v -> navigate(R.id.navigation_image_editor, null));
        binding.cardBatch.setOnClickListener(v -> {
            Bundle args = new Bundle();
            args.putString("feature_name", "文件批量处理");
            args.putString("feature_category", "文档");
            navigate(R.id.navigation_notifications, args);
        });
        binding.buttonSettings.setOnClickListener(v -> navigate(R.id.navigation_profile, null));
        dailyBag = new DailyBagHelper(this, binding.getRoot(), null);
        return binding.getRoot();
    }

    private void navigate(int destinationId, Bundle args) {
        Navigation.findNavController(binding.getRoot()).navigate(destinationId, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!WelfareWelcomeDialog.blocksHomePromotions(requireActivity())) {
            resumeHomePromotions();
        }
    }

    public void resumeHomePromotions() {
        if (dailyBag != null) dailyBag.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (dailyBag != null) dailyBag.pause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (dailyBag != null) {
            dailyBag.dispose();
            dailyBag = null;
        }
        binding = null;
    }
}
