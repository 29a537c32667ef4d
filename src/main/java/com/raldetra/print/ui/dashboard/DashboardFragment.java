/*
 * Shows how many times each of three processing features has run, reading counts from
 * ProcessHistoryStore when the view is created and again on every resume.
 */
package com.raldetra.print.ui.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.Navigation;

import com.raldetra.print.databinding.FragmentDashboardBinding;
import com.raldetra.print.util.ProcessHistoryStore;

public class DashboardFragment extends Fragment {

    /**
     * Valid only between onCreateView and onDestroyView; null outside that window.
     */
    private FragmentDashboardBinding binding;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        binding = FragmentDashboardBinding.inflate(inflater, container, false);

        setupProcessActions();
        refreshFeatureRecords();

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Picks up counts that changed while another screen was on top; the null check skips a
        // fragment whose view is gone.
        if (binding != null) refreshFeatureRecords();
    }

    private void setupProcessActions() {
        binding.buttonBack.setOnClickListener(v ->
                Navigation.findNavController(binding.getRoot()).popBackStack()
        );

        binding.buttonToday.setOnClickListener(v -> refreshFeatureRecords());
        binding.buttonBatchManage.setOnClickListener(v -> {
        });

        setRecordAction(binding.recordScan.getRoot());
        setRecordAction(binding.recordBarcode.getRoot());
        setRecordAction(binding.recordCard.getRoot());
    }

    private void setRecordAction(View recordView) {
        recordView.setClickable(true);
        recordView.setFocusable(true);
        recordView.setOnClickListener(v -> {
        });
    }

    private void refreshFeatureRecords() {
        // Each feature string is both the lookup key passed to ProcessHistoryStore and the start
        // of the displayed title.
        bindFeatureRecord(binding.recordScan.textRecordTitle,
                binding.recordScan.textRecordStatus,
                "图片转文字");

        bindFeatureRecord(binding.recordBarcode.textRecordTitle,
                binding.recordBarcode.textRecordStatus,
                "二维码/条码");

        bindFeatureRecord(binding.recordCard.textRecordTitle,
                binding.recordCard.textRecordStatus,
                "图片编辑");
    }

    private void bindFeatureRecord(TextView titleView, TextView statusView, String feature) {
        // A count of 3 shows "图片转文字 | 已处理 3 次" with status 已完成; a count of 0 gives 待处理.
        int count = ProcessHistoryStore.getFeatureCount(requireContext(), feature);
        titleView.setText(feature + " | 已处理 " + count + " 次");
        statusView.setText(count > 0 ? "已完成" : "待处理");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding lets the destroyed views be collected and makes onResume skip
        // refreshing.
        binding = null;
    }
}
