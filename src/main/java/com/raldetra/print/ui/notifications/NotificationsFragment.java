/*
 * Shows an album screen as a tabbed grid of image cards, with a button that opens the system image
 * picker. Each picked image, or each device image read from MediaStore, becomes an AlbumItem in
 * the shared albumItems list, and renderAlbumGrid rebuilds the grid from that list filtered by
 * selectedCategory. Tab clicks, the picker callback and the fragment arguments all go through
 * selectTab, which sets the category and redraws. Tapping a card or picking an image writes a
 * record to ProcessHistoryStore. Rendering waits until the grid has a measured width and stops
 * once the view is destroyed.
 */
package com.raldetra.print.ui.notifications;

import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.raldetra.print.R;
import com.raldetra.print.databinding.FragmentNotificationsBinding;
import com.raldetra.print.util.ProcessHistoryStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationsFragment extends Fragment {

    /**
     * Argument keys read by applyFeatureEntry: the feature name drives button text, icons and
     * history records, and the category chooses the starting tab.
     */
    private static final String ARG_FEATURE_NAME = "feature_name";
    private static final String ARG_FEATURE_CATEGORY = "feature_category";
    /**
     * Category labels are also the text shown in the filter label and section title, and are
     * compared by equals, so tabs, classifyImage and filteredItems must all use these same
     * constants.
     */
    private static final String CATEGORY_ALL = "全部";
    private static final String CATEGORY_SCREENSHOT = "截图";
    private static final String CATEGORY_CODE = "二维码";
    private static final String CATEGORY_DOCUMENT = "文档";
    private static final String CATEGORY_FAVORITE = "收藏";

    private FragmentNotificationsBinding binding;
    /**
     * Lives as long as the fragment instance, not the view, so picked items survive a view
     * rebuild; newest picks are kept at index 0.
     */
    private final List<AlbumItem> albumItems = new ArrayList<>();
    private String selectedCategory = CATEGORY_ALL;
    private String activeFeatureName;
    /**
     * Registered in the constructor because an activity-result launcher has to be registered
     * before the fragment is created; registering later in the lifecycle throws.
     */
    private ActivityResultLauncher<String> imagePickerLauncher;

    public NotificationsFragment() {
        imagePickerLauncher = registerForActivityResult(
                new ActivityResultContracts.GetContent(),
                this::handlePickedImageResult
        );
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadDeviceImages();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        binding = FragmentNotificationsBinding.inflate(inflater, container, false);

        // Listeners must be set before applyFeatureEntry, which may already select a tab and so
        // touch the same views.
        setupAlbumActions();
        applyFeatureEntry();

        // Any render during creation sees a grid width of 0 and reposts itself; this posted call
        // also redraws once layout has given the grid a real size.
        binding.albumGrid.post(this::renderAlbumGrid);

        return binding.getRoot();
    }

    private void setupAlbumActions() {
        binding.buttonPickImage.setOnClickListener(v -> openImagePicker());

        binding.tabAll.setOnClickListener(v -> selectTab(binding.tabAll, CATEGORY_ALL));
        binding.tabScreenshot.setOnClickListener(v -> selectTab(binding.tabScreenshot, CATEGORY_SCREENSHOT));
        binding.tabCode.setOnClickListener(v -> selectTab(binding.tabCode, CATEGORY_CODE));
        binding.tabDocument.setOnClickListener(v -> selectTab(binding.tabDocument, CATEGORY_DOCUMENT));
        binding.tabFavorite.setOnClickListener(v -> selectTab(binding.tabFavorite, CATEGORY_FAVORITE));
    }

    /**
     * Resets every tab to the unselected style before highlighting one, so only one tab looks
     * selected; needs a live binding and an attached context.
     */
    private void selectTab(TextView selectedTab, String category) {
        TextView[] tabs = new TextView[]{
                binding.tabAll,
                binding.tabScreenshot,
                binding.tabCode,
                binding.tabDocument,
                binding.tabFavorite
        };

        for (TextView tab : tabs) {
            tab.setBackground(null);
            tab.setTextColor(Color.WHITE);
        }

        selectedTab.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.bg_aqua_pill));
        selectedTab.setTextColor(Color.BLACK);
        selectedCategory = category;
        renderAlbumGrid();
    }

    private void openImagePicker() {
        imagePickerLauncher.launch("image/*");
    }

    private void handlePickedImageResult(Uri uri) {
        // GetContent delivers null when the user backs out of the picker without choosing.
        if (uri == null) {
            return;
        }

        String featureName = activeFeatureName;
        if (featureName == null) {
            featureName = "相册图片处理";
        }

        // A pick made under the "all" tab is filed as a screenshot; under any other tab it takes
        // that tab's category, so under the favorite tab its category is the favorite label. It is
        // always marked favorite and always carries the Uri, so the card shows the image rather
        // than the icon.
        AlbumItem item = new AlbumItem(
                featureName,
                "来自系统相册，已准备处理",
                selectedCategory.equals(CATEGORY_ALL) ? CATEGORY_SCREENSHOT : selectedCategory,
                "刚刚",
                R.drawable.bg_album_thumb_doc,
                iconForFeature(featureName),
                true,
                uri
        );
        albumItems.add(0, item);
        selectedCategory = CATEGORY_ALL;
        // Switches back to the "all" tab so the new item, inserted at the front, is visible at the
        // top of the grid.
        selectTab(binding.tabAll, CATEGORY_ALL);

        ProcessHistoryStore.addRecord(requireContext(), featureName, uri.toString());
    }

    /**
     * Without arguments, or with an empty feature name, the category argument is ignored and the
     * screen keeps the default "all" tab and button text.
     */
    private void applyFeatureEntry() {
        Bundle bundle = getArguments();
        if (bundle == null) {
            return;
        }

        activeFeatureName = bundle.getString(ARG_FEATURE_NAME);
        String featureCategory = bundle.getString(ARG_FEATURE_CATEGORY, CATEGORY_ALL);
        if (activeFeatureName == null || activeFeatureName.isEmpty()) {
            return;
        }

        binding.buttonPickImage.setText(buttonTextForFeature(activeFeatureName));
        selectCategoryByName(featureCategory);
    }

    /**
     * Any unknown or null category falls back to the "all" tab.
     */
    private void selectCategoryByName(String category) {
        if (CATEGORY_SCREENSHOT.equals(category)) {
            selectTab(binding.tabScreenshot, CATEGORY_SCREENSHOT);
        } else if (CATEGORY_CODE.equals(category)) {
            selectTab(binding.tabCode, CATEGORY_CODE);
        } else if (CATEGORY_DOCUMENT.equals(category)) {
            selectTab(binding.tabDocument, CATEGORY_DOCUMENT);
        } else if (CATEGORY_FAVORITE.equals(category)) {
            selectTab(binding.tabFavorite, CATEGORY_FAVORITE);
        } else {
            selectTab(binding.tabAll, CATEGORY_ALL);
        }
    }

    /**
     * Exact string matches against the feature names; any other name gets the generic picker
     * label.
     */
    private String buttonTextForFeature(String featureName) {
        if ("图片转文字".equals(featureName)) {
            return "选择图片转文字";
        }
        if ("二维码/条码".equals(featureName)) {
            return "选择二维码/条码";
        }
        if ("图片编辑".equals(featureName)) {
            return "选择图片编辑";
        }
        if ("文件批量处理".equals(featureName)) {
            return "选择文件批量处理";
        }
        return "选择图片处理";
    }

    /**
     * Any name not matched here, including the image-editing feature, falls through to the edit
     * icon.
     */
    private int iconForFeature(String featureName) {
        if ("图片转文字".equals(featureName)) {
            return R.drawable.ic_home_text;
        }
        if ("二维码/条码".equals(featureName)) {
            return R.drawable.ic_home_code;
        }
        if ("文件批量处理".equals(featureName)) {
            return R.drawable.ic_home_files;
        }
        return R.drawable.ic_home_edit;
    }

    /**
     * Replaces the album with up to 200 device images, newest first, each classified by name and
     * folder. A null cursor or any RuntimeException while reading, such as a SecurityException
     * when media permission is missing, ends in an empty list, so the grid shows its empty state
     * instead of partial results.
     */
    private void loadDeviceImages() {
        List<AlbumItem> items = new ArrayList<>();
        Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] projection = buildImageProjection();
        String sortOrder = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = requireContext().getContentResolver().query(
                collection,
                projection,
                null,
                null,
                sortOrder
        )) {
            if (cursor == null) {
                showDeviceItems(items);
                return;
            }

            int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int nameColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
            // Columns read with getColumnIndex may be absent and then give -1; the guards below
            // turn that into an empty path or a non-favorite flag.
            int pathColumn = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q
                    ? cursor.getColumnIndex(MediaStore.Images.Media.RELATIVE_PATH)
                    : cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int dateAddedColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            int favoriteColumn = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                    ? cursor.getColumnIndex(MediaStore.Images.Media.IS_FAVORITE)
                    : -1;

            int count = 0;
            // The limit is checked after moveToNext, so the cursor has already advanced past row
            // 200 when the loop ends; no extra item is added.
            while (cursor.moveToNext() && count < 200) {
                long id = cursor.getLong(idColumn);
                String displayName = cursor.getString(nameColumn);
                String path = pathColumn >= 0 ? cursor.getString(pathColumn) : "";
                long dateAdded = cursor.getLong(dateAddedColumn);
                boolean favorite = favoriteColumn >= 0 && cursor.getInt(favoriteColumn) == 1;
                // Builds a content Uri such as the collection Uri plus "/42" for id 42, which the
                // card later loads directly.
                Uri imageUri = ContentUris.withAppendedId(collection, id);
                String category = classifyImage(displayName, path);
                items.add(new AlbumItem(
                        titleForDisplayName(displayName),
                        subtitleForImage(path, dateAdded),
                        category,
                        badgeForImage(category, dateAdded),
                        backgroundForCategory(category),
                        iconForCategory(category),
                        favorite,
                        imageUri
                ));
                count++;
            }
        } catch (RuntimeException ignored) {
            items.clear();
        }

        showDeviceItems(items);
    }

    /**
     * Must stay in step with the column reads in loadDeviceImages: RELATIVE_PATH exists from
     * Android Q, IS_FAVORITE from API 30, and older releases only have the DATA file path.
     */
    private String[] buildImageProjection() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            return new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.DATE_ADDED,
                    MediaStore.Images.Media.IS_FAVORITE
            };
        }

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            return new String[]{
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.DISPLAY_NAME,
                    MediaStore.Images.Media.RELATIVE_PATH,
                    MediaStore.Images.Media.DATE_ADDED
            };
        }

        return new String[]{
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DISPLAY_NAME,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DATE_ADDED
        };
    }

    /**
     * Replaces the whole list, so earlier picked items are dropped too.
     */
    private void showDeviceItems(List<AlbumItem> items) {
        albumItems.clear();
        albumItems.addAll(items);
        renderAlbumGrid();
    }

    /**
     * Joins name and path, lowercases them, and checks the keyword groups in order, so the first
     * match wins: "Screenshot_qr.png" becomes a screenshot, not a code. Substring matching is
     * loose, so "qr" or "doc" inside any word counts. Names with no match, such as "img_001.jpg
     * dcim/camera/", stay in "all"; the favorite category is never returned.
     */
    private String classifyImage(String displayName, String path) {
        String value = ((displayName == null ? "" : displayName) + " "
                + (path == null ? "" : path)).toLowerCase(Locale.ROOT);

        if (containsAny(value, "screenshot", "screen_shot", "screenshots", "截屏", "截图", "屏幕截图")) {
            return CATEGORY_SCREENSHOT;
        }

        if (containsAny(value, "qrcode", "qr_code", "qr", "barcode", "bar_code", "二维码", "条码", "付款码", "收款码")) {
            return CATEGORY_CODE;
        }

        if (containsAny(value, "document", "documents", "scanner", "scan", "camscanner", "office lens",
                "doc", "文档", "扫描", "证件", "票据", "发票", "合同", "资料")) {
            return CATEGORY_DOCUMENT;
        }

        return CATEGORY_ALL;
    }

    /**
     * String.contains is case-sensitive, so keywords must be lowercase to match the lowercased
     * value.
     */
    private boolean containsAny(String value, String... keywords) {
        for (String keyword : keywords) {
            if (value.contains(keyword)) {
                return true;
            }
        }
        return false;
    }

    private String titleForDisplayName(String displayName) {
        if (displayName == null || displayName.isEmpty()) {
            return "本地图片";
        }
        int dotIndex = displayName.lastIndexOf('.');
        // Drops only the last extension: "photo.final.jpg" gives "photo.final". A dot at index 0,
        // as in ".nomedia", keeps the whole name.
        return dotIndex > 0 ? displayName.substring(0, dotIndex) : displayName;
    }

    private String subtitleForImage(String path, long dateAdded) {
        String folder = albumNameFromPath(path);
        return folder + " | " + timeText(dateAdded);
    }

    /**
     * For RELATIVE_PATH "Pictures/Screenshots/" the trailing slash is removed and the last segment
     * "Screenshots" is returned. With the pre-Q DATA column the value is a full file path, so the
     * last segment is the file name.
     */
    private String albumNameFromPath(String path) {
        if (path == null || path.isEmpty()) {
            return "手机相册";
        }
        String value = path;
        if (value.endsWith("/")) {
            value = value.substring(0, value.length() - 1);
        }
        int slashIndex = value.lastIndexOf('/');
        if (slashIndex >= 0 && slashIndex < value.length() - 1) {
            return value.substring(slashIndex + 1);
        }
        return value;
    }

    /**
     * Classified images show their category as the badge; unclassified ones show their age
     * instead.
     */
    private String badgeForImage(String category, long dateAdded) {
        if (!CATEGORY_ALL.equals(category)) {
            return category;
        }
        return timeText(dateAdded);
    }

    /**
     * DATE_ADDED is in seconds, hence the conversion to milliseconds. Under 24 hours, future dates
     * included, the clock time is shown. For example, 3.5 days ago gives a distance of 302,400,000
     * ms and so "3 days ago"; from 30 days on, month and day are shown.
     */
    private String timeText(long dateAddedSeconds) {
        if (dateAddedSeconds <= 0) {
            return "本地";
        }
        long millis = dateAddedSeconds * 1000L;
        long now = System.currentTimeMillis();
        long distance = now - millis;
        if (distance < 86_400_000L) {
            return String.format(Locale.CHINA, "%tH:%tM", new Date(millis), new Date(millis));
        }
        long days = Math.max(1L, distance / 86_400_000L);
        if (days < 30L) {
            return days + "天前";
        }
        return String.format(Locale.CHINA, "%tm-%td", new Date(millis), new Date(millis));
    }

    /**
     * Thumbnail background and icon are chosen per category; "all" and anything unmatched use the
     * last fallback.
     */
    private int backgroundForCategory(String category) {
        if (CATEGORY_SCREENSHOT.equals(category)) {
            return R.drawable.bg_album_thumb_doc;
        }
        if (CATEGORY_CODE.equals(category)) {
            return R.drawable.bg_album_thumb_pack;
        }
        if (CATEGORY_DOCUMENT.equals(category)) {
            return R.drawable.bg_album_thumb_card;
        }
        return R.drawable.bg_album_thumb_land;
    }

    private int iconForCategory(String category) {
        if (CATEGORY_SCREENSHOT.equals(category)) {
            return R.drawable.ic_home_text;
        }
        if (CATEGORY_CODE.equals(category)) {
            return R.drawable.ic_home_code;
        }
        if (CATEGORY_DOCUMENT.equals(category)) {
            return R.drawable.ic_home_files;
        }
        return R.drawable.ic_home_edit;
    }

    private void renderAlbumGrid() {
        // Posted renders can run after onDestroyView has cleared the binding.
        if (binding == null) {
            return;
        }

        int gridWidth = binding.albumGrid.getWidth();
        // Before layout the width is 0; the method keeps reposting itself until the grid has been
        // measured.
        if (gridWidth <= 0) {
            binding.albumGrid.post(this::renderAlbumGrid);
            return;
        }

        List<AlbumItem> visibleItems = filteredItems();
        int columnSpacing = dp(10);
        int minCardWidth = dp(142);
        // At least 2 and at most 4 columns. At density 3 with a 1080 px grid: spacing 30, minimum
        // card 426, so 1080 / 456 = 2 columns, each (1080 - 30) / 2 = 525 px wide.
        int columnCount = Math.max(2, gridWidth / (minCardWidth + columnSpacing));
        columnCount = Math.min(columnCount, 4);
        int cardWidth = (gridWidth - columnSpacing * (columnCount - 1)) / columnCount;

        // Every render rebuilds all card views from scratch, so repeated or duplicate render calls
        // are harmless.
        binding.albumGrid.removeAllViews();
        binding.albumGrid.setColumnCount(columnCount);

        for (int index = 0; index < visibleItems.size(); index++) {
            AlbumItem item = visibleItems.get(index);
            View view = LayoutInflater.from(requireContext())
                    .inflate(R.layout.item_album_asset, binding.albumGrid, false);
            bindAlbumItem(view, item);

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = cardWidth;
            params.height = GridLayout.LayoutParams.WRAP_CONTENT;
            // The last column gets no right margin, so a row's cards and gaps fit within
            // gridWidth; every card gets a bottom gap.
            int rightMargin = index % columnCount == columnCount - 1 ? 0 : columnSpacing;
            params.setMargins(0, 0, rightMargin, columnSpacing);
            view.setLayoutParams(params);
            binding.albumGrid.addView(view);
        }

        binding.textVisibleCount.setText(String.valueOf(visibleItems.size()));
        binding.textSelectedFilter.setText(selectedCategory);
        binding.textAlbumSectionTitle.setText(
                selectedCategory.equals(CATEGORY_ALL) ? "最近项目" : selectedCategory + "项目"
        );
        binding.textEmptyState.setVisibility(visibleItems.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Looks up the card's child views by id, so item_album_asset must provide all five ids.
     */
    private void bindAlbumItem(View view, AlbumItem item) {
        FrameLayout thumb = view.findViewById(R.id.album_thumb);
        ImageView icon = view.findViewById(R.id.image_album_icon);
        TextView badge = view.findViewById(R.id.text_album_badge);
        TextView title = view.findViewById(R.id.text_album_item_title);
        TextView subtitle = view.findViewById(R.id.text_album_item_subtitle);

        thumb.setBackgroundResource(item.thumbBackgroundRes);
        // Items with a Uri show the image itself; iconRes is used only when there is no Uri.
        if (item.imageUri == null) {
            icon.setImageResource(item.iconRes);
        } else {
            icon.setImageURI(item.imageUri);
        }
        badge.setText(item.badge);
        title.setText(item.title);
        subtitle.setText(item.subtitle);

        view.setOnClickListener(v -> {
            // History records prefer the active feature name and the image Uri, and fall back to
            // the card title for either one.
            String featureName = activeFeatureName == null ? item.title : activeFeatureName;
            String content = item.imageUri == null ? item.title : item.imageUri.toString();
            ProcessHistoryStore.addRecord(requireContext(), featureName, content);
        });
    }

    private List<AlbumItem> filteredItems() {
        List<AlbumItem> result = new ArrayList<>();
        for (AlbumItem item : albumItems) {
            // && binds tighter than ||, so the favorite tab shows favorite-flagged items plus any
            // item whose category equals the favorite label.
            if (selectedCategory.equals(CATEGORY_ALL)
                    || item.category.equals(selectedCategory)
                    || selectedCategory.equals(CATEGORY_FAVORITE) && item.favorite) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Rounds half up: 10 dp at density 2.75 gives 27.5 + 0.5, truncated to 28 px.
     */
    private int dp(int value) {
        float scale = getResources().getDisplayMetrics().density;
        return (int) (value * scale + 0.5f);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the binding is what the null check in renderAlbumGrid relies on to stop pending
        // redraws after the view is gone.
        binding = null;
    }

    /**
     * One card's display data, fixed at creation; imageUri may be null for items with no image
     * behind them.
     */
    private static class AlbumItem {
        final String title;
        final String subtitle;
        final String category;
        final String badge;
        final int thumbBackgroundRes;
        final int iconRes;
        final boolean favorite;
        final Uri imageUri;

        AlbumItem(String title,
                  String subtitle,
                  String category,
                  String badge,
                  int thumbBackgroundRes,
                  int iconRes,
                  boolean favorite,
                  Uri imageUri) {
            this.title = title;
            this.subtitle = subtitle;
            this.category = category;
            this.badge = badge;
            this.thumbBackgroundRes = thumbBackgroundRes;
            this.iconRes = iconRes;
            this.favorite = favorite;
            this.imageUri = imageUri;
        }
    }
}
