/*
 * Shows the current bookmark folder as a drag-sortable list and offers per-item menus,
 * multi-select editing, import from Chrome, the system browser or a local file, and export to a
 * named file. User actions go to BookmarkManager, and results come back through actionListener,
 * which updates the manager's list, refreshes the adapter and title, shows a toast and closes the
 * shared progress dialog. Sub-screens are opened by swapping the activity's content view and
 * setting an Intent with "bookmark_operator" or "key_from", after the title actions and listener
 * are detached; onBackNavigate reads those extras when the user comes back. resumeContent must run
 * before other methods, because it creates bookmarkModel.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.StatsReporter;
import com.galvano.browser.stats.WindowGuideStats;
import com.galvano.browser.stats.ClickStats;
import com.galvano.browser.env.AppLinks;
import com.galvano.browser.entity.EntityStore;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkListenerAdapter;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.model.IBookmark.BookmarkSource;
import com.galvano.browser.model.impl.BookmarkManager;
import com.galvano.browser.model.impl.BrowserSettingsModel;
import com.galvano.browser.model.impl.ExportPaths;
import com.galvano.browser.screen.BrowserActivity;
import com.galvano.browser.tabswitch.TabSwitchController;
import com.galvano.browser.ui.animation.OpenInBackgroundView;
import com.galvano.browser.ui.smart.widget.SmartDialog;
import com.galvano.browser.ui.smart.widget.SmartListDialog;
import com.galvano.browser.ui.widget.ToastUtils;
import com.galvano.browser.ui.widget.drag.DragSortListView;
import com.galvano.browser.utils.ShortcutUtils;
import com.galvano.browser.utils.DensityUtils;
import com.galvano.browser.utils.ClipboardUtils;
import com.galvano.browser.view.impl.KTitle;
import com.galvano.browser.view.impl.PopupEditFoot;
import com.galvano.browser.view.impl.PopupEditTitle;
import com.galvano.browser.view.impl.ShareHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookmarkView extends ToolkitContentView implements View.OnClickListener, PopupEditFoot.OnEditChangeListener, PopupEditTitle.OnEditChangeListener {

    /**
     * Created lazily by the first resumeContent call; consumeBackPress, onBackNavigate and the
     * menu handlers use it without a null check.
     */
    BookmarkManager bookmarkModel;

    private DragSortListView bookmarkList;
    private BookmarkAdapter adapter;
    /**
     * True while multi-select is active. It is set through setEditMode, though confirmDelete and
     * onBackNavigate clear it directly before a bulk delete or move.
     */
    protected boolean editMode;
    private TextView emptyDescriptionView;
    private View emptyImportView;
    private PopupEditFoot popupEditFoot;
    private PopupEditTitle popupEditTitle;
    /**
     * Path of the last local file chosen for import, read back in onBackNavigate; onNodeMoved
     * takes its extension for the failure stats.
     */
    private String importFilePath = null;
    private boolean hasSystemBookmarks = ClipboardUtils.isPackageInstalled(mContext, AppLinks.bookmarkAppPackage);
    private boolean hasChromeInstalled = ClipboardUtils.isPackageInstalled(mContext, "com.android.chrome");
    /**
     * Cleared by finishWithResult so that a later consumeBackPress returns false and the back
     * press leaves this screen instead of walking up the folder tree.
     */
    private boolean returnEnabled = true;
    private OpenInBackgroundView openInBackgroundPopup;
    /**
     * Title text saved by hideTitleActions so that showTitleActions can put it back after a
     * sub-screen has changed it.
     */
    String titleText = null;

    public BookmarkView(Context context) {
        super(context);
    }

    public BookmarkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        showTitleActions();
    }

    @Override
    public void setUp() {
        initViews();
    }

    /**
     * Undoes showTitleActions before another layout takes over: it hides and shrinks the right and
     * edit icons, removes their click listeners, and saves the current title. Edit popups are
     * hidden but editMode is left unchanged, so showTitleActions can show them again on return.
     */
    private void hideTitleActions() {

        KTitle kTitle = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
        LinearLayout editLayout = kTitle.getActionEditLayout();
        LinearLayout rightLayout = kTitle.getActionRightLayout();

        ImageView right = kTitle.getActionRight();
        right.setVisibility(View.GONE);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(40.0F), DensityUtils.dpToPx(50.0F));
        right.setLayoutParams(rightParams);
        right.setImageResource(R.drawable.clear_6);
        editLayout.setOnClickListener(null);
        rightLayout.setOnClickListener(null);

        ImageView edit = kTitle.getActionEdit();
        edit.setLayoutParams(rightParams);
        edit.setVisibility(View.GONE);

        TextView textView = (TextView) kTitle.getTitleLayoutView();
        CharSequence s = textView.getText();
        titleText = s.toString();

        // popupEditTitle exists only after ensurePopupEditTitle has inflated it, so it is
        // null-checked, while popupEditFoot is bound in initViews.
        if (editMode) {
            popupEditFoot.hide();
            if (popupEditTitle != null) {
                popupEditTitle.hide();
            }
        }
    }

    /**
     * Puts the bookmark-specific actions into the shared KTitle bar: a 24dp "more" icon with a
     * 16dp end margin, and click listeners on both layouts routed to onClick.
     */
    private void showTitleActions() {

        KTitle kTitle = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
        LinearLayout editLayout = kTitle.getActionEditLayout();
        LinearLayout rightLayout = kTitle.getActionRightLayout();
        ImageView right = kTitle.getActionRight();
        right.setVisibility(View.VISIBLE);
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(DensityUtils.dpToPx(24.0F), DensityUtils.dpToPx(50.0F));
        rightParams.setMarginEnd(DensityUtils.dpToPx(16.0F));
        right.setLayoutParams(rightParams);

        right.setImageResource(R.drawable.bookmark_more_icon);
        editLayout.setOnClickListener(this);
        rightLayout.setOnClickListener(this);
        // The right layout carries itself as its tag; onClick reads the tag as the anchor for
        // showMoreMenu, which returns early on a null anchor.
        rightLayout.setTag(rightLayout);

        if (titleText != null) {
            TextView textView = (TextView) kTitle.getTitleLayoutView();
            textView.setText(titleText);
        }

        if (editMode) {
            popupEditFoot.show();
            if (popupEditTitle != null) {
                popupEditTitle.show();
            }
        }
    }

    /**
     * Chrome import is offered only when Chrome is installed and the device runs a version below
     * Android M (API 23).
     */
    private boolean isChromeImportAvailable() {
        return hasChromeInstalled && Build.VERSION.SDK_INT < Build.VERSION_CODES.M;
    }

    /**
     * Updates the title bar and empty-state views for the folder just loaded. The edit icon
     * appears only when the list has at least one item. The import link and the root description
     * show only in the root folder; a subfolder shows its own title and a folder-empty message.
     */
    private void setTitleState(List<BookmarkNode> bookmarks) {

        KTitle kTitle = (KTitle) ((Activity) getContext()).findViewById(R.id.k_title);
        ImageView edit = kTitle.getActionEdit();
        edit.setLayoutParams(new LinearLayout.LayoutParams(DensityUtils.dpToPx(40.0F), LinearLayout.LayoutParams.WRAP_CONTENT));

        if (bookmarks != null && bookmarks.size() > 0) {
            emptyImportView.setVisibility(VISIBLE);
            edit.setVisibility(VISIBLE);
        } else {
            emptyImportView.setVisibility(VISIBLE);
            edit.setVisibility(GONE);
        }

        BookmarkNode folder = bookmarkModel.getCurrentFolder();

        if (!isRootFolder(folder)) {
            emptyDescriptionView.setText(R.string.bookmark_folder_empty_description);
            emptyImportView.setVisibility(GONE);
            ((Activity) getContext()).setTitle(folder.title);
        } else {
            emptyDescriptionView.setText(R.string.bookmark_empty_description);
            emptyImportView.setVisibility(VISIBLE);
            ((Activity) getContext()).setTitle(R.string.menu_item_fav_his);
        }

        // When not in edit mode this calls exitEditMode, which does nothing until popupEditTitle
        // exists and otherwise hides both popups and turns off drag.
        if (!editMode) {
            exitEditMode();
        }
    }

    /**
     * Binds child views and makes the adapter the click, long-click and drop handler for the list,
     * so item gestures reach onItemClicked and moveBookmark through it.
     */
    private void initViews() {

        emptyDescriptionView = (TextView) findViewById(R.id.bookmark_empty_description);
        emptyImportView = (TextView) findViewById(R.id.bookmark_empty_import);
        emptyImportView.setOnClickListener(this);
        adapter = new BookmarkAdapter(this);
        bookmarkList = (DragSortListView) findViewById(R.id.bookmark_list);
        bookmarkList.setAdapter(adapter);
        bookmarkList.setEmptyView(findViewById(R.id.bookmark_empty_view));
        bookmarkList.setOnItemClickListener(adapter);
        bookmarkList.setOnItemLongClickListener(adapter);
        bookmarkList.setDropListener(adapter);
        popupEditFoot = (PopupEditFoot) findViewById(R.id.bookmark_popup_foot);
        popupEditFoot.setOnEditChangeListener(this);
    }

    /**
     * Used by every listener callback after the model's list has changed, so the adapter and the
     * title state always reflect the same children list.
     */
    private void refreshList() {
        List<BookmarkNode> bookmarks = bookmarkModel.getChildren();
        adapter.setBookmarks(bookmarks);
        setTitleState(bookmarks);
    }

    /**
     * Paired with resumeContent. Each path that opens another layout calls it first, so model
     * callbacks no longer reach this view while it is hidden.
     */
    @Override
    public void pauseContent() {
        if (bookmarkModel != null) {
            bookmarkModel.removeListener(actionListener);
        }
    }

    @Override
    public void resumeContent() {
        // On the first call the listener is registered before openFolder, so any callback that
        // openFolder triggers reaches actionListener. Later calls only register the listener again
        // and keep the current folder.
        if (this.bookmarkModel == null) {
            this.bookmarkModel = new BookmarkManager();
            bookmarkModel.addListener(actionListener);
            bookmarkModel.setCurrentFolder(getRootFolder());
            bookmarkModel.openFolder(bookmarkModel.getCurrentFolder());
        } else {
            bookmarkModel.addListener(actionListener);
        }
    }

    @Override
    public void release() {
        hideTitleActions();
        dismissProgressDialog();
        pauseContent();
    }

    /**
     * Returns true when the press is consumed. Order matters: a disabled return gives false at
     * once, then edit mode is left, then the view goes up one folder, so leaving edit mode in a
     * subfolder takes a press of its own. Example: in folder A (parent root) and not editing, the
     * first press opens root and returns true, and the next press returns false.
     */
    @Override
    public boolean consumeBackPress() {
        if (!returnEnabled) return returnEnabled;

        BookmarkNode currentFolder = bookmarkModel.getCurrentFolder();
        if (editMode) {
            exitEditMode();
            return true;
        }

        if (currentFolder != null && currentFolder.parent != null) {
            BookmarkNode parent = currentFolder.parent;
            bookmarkModel.openFolder(parent);
            return true;
        }

        return false;
    }

    /**
     * Runs when a sub-screen returns to this view: it registers the listener again, restores the
     * title bar, and then acts on the Intent extras that the sub-screen left on the activity.
     */
    @Override
    public void onBackNavigate() {
        resumeContent();
        showTitleActions();
        setTitleState(bookmarkModel.getChildren());
        int intExtra = ((Activity) getContext()).getIntent().getIntExtra("key_from", 0);

        // key_from 2 is set by the "import from local" option in showImportDialog; the storage
        // screen sends the chosen path back as key_save_file_result, and a null path means nothing
        // was picked.
        if (intExtra == 2) {
            importFilePath = ((Activity) getContext()).getIntent().getStringExtra("key_save_file_result");

            if (importFilePath == null) return;

            String title = getResources().getString(R.string.bookmark_local_bookmarks);
            bookmarkModel.importFrom(importFilePath, getRootFolder(), createFolderNode(title), BookmarkSource.LOCAL, getContext());
            showProgressDialog();
        } else {
            // Other sub-screens set bookmark_result to true when they finish with a change. It is
            // reset to false here so that a later return without changes does not repeat the
            // action.
            if (!((Activity) mContext).getIntent().getBooleanExtra("bookmark_result", false)) {
                return;
            }
            ((Activity) mContext).getIntent().putExtra("bookmark_result", false);
            int intExtra1 = ((Activity) getContext()).getIntent().getIntExtra("bookmark_operator", -1);
            // Operator 3 comes from onSelectFolder: the target folder is read from the
            // "bookmark_move_to_node" property and the adapter's current selection is moved into
            // it. The progress dialog stays up until onChildrenAddedAt closes it. Any other
            // operator reloads the current folder.
            if (3 == intExtra1) {
                Object property = bookmarkModel.getBookmark().getProperty("bookmark_move_to_node");
                editMode = false;
                bookmarkModel.moveNodes((BookmarkNode) property, adapter.getSelectedItems());
                showProgressDialog();
            } else if (-1 != intExtra1) {
                bookmarkModel.openFolder(bookmarkModel.getCurrentFolder());
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Only the right layout has a tag (itself), so for the other views this cast gets null and
        // is not used.
        LinearLayout editLayout = (LinearLayout) view.getTag();
        HashMap<String, String> map = new HashMap<>();
        switch (view.getId()) {
            case R.id.action_edit_layout:
                setEditMode(true);
                map.put("action1", "2");
                map.put("action2", "11");
                map.put("action3", "0");
                map.put("result", "0");
                StatsReporter.report("xpbrowser_setting", map);
                break;
            case R.id.action_right_layout:
                showMoreMenu(editLayout);
                break;
            case R.id.bookmark_empty_import:
                showImportDialog(view);
                break;
            default:
                break;
        }
    }

    /**
     * Captures hasItems when the menu opens: the export entry is dimmed and its click is ignored
     * when the list is empty, and that early return also skips the second ClickStats record.
     */
    private void showMoreMenu(View anchor) {
        if (anchor == null) return;
        ClickStats.record((byte) 1, (byte) 1, (byte) 0, "");
        final Integer[] resources = {R.string.bookmark_more_new_folder, R.string.bookmark_empty_import_bookmark, R.string.bookmark_more_export_bookmarks};
        final SmartListDialog listDialog = new SmartListDialog(getContext());

        final boolean hasItems = adapter.getCount() > 0;
        listDialog.setDimBookmarkExport(!hasItems);
        listDialog.setChoiceItems(resources, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listDialog.dismiss();
                byte type = 0;
                // Each row carries its string resource id under R.id.tag_id, so the switch matches
                // on that id and not on the row position.
                int item = (Integer) view.getTag(R.id.tag_id);
                switch (item) {
                    case R.string.bookmark_more_new_folder:
                        // Operator 1 on the edit screen, with the current folder as both parent
                        // and node, marks this as creating a new folder inside it.
                        openFolderEditor(bookmarkModel.getCurrentFolder(), bookmarkModel.getCurrentFolder(), 1);
                        HashMap<String, String> map = new HashMap<>();
                        map.put("action1", "2");
                        map.put("action2", "13");
                        map.put("action3", "0");
                        map.put("result", "0");
                        StatsReporter.report("xpbrowser_setting", map);
                        type = 1;
                        break;
                    case R.string.bookmark_empty_import_bookmark:
                        showImportDialog(view);
                        type = 2;
                        break;
                    case R.string.bookmark_more_export_bookmarks:
                        if (!hasItems) return;
                        exportBookmarks();
                        type = 3;
                        break;
                }
                ClickStats.record((byte) 1, (byte) 2, type, "");
            }
        });
        listDialog.show();
    }

    /**
     * Opens the export dialog with a default name "xprowserBookmark_backup_" plus the date as
     * yyyyMMdd, the target path shown in its label, and an error text. Confirm checks the name,
     * then either writes the file or asks before overwriting.
     */
    private void exportBookmarks() {
        ClickStats.record((byte) 2, (byte) 1, (byte) 0, "");
        String[] buttons = {getResources().getString(R.string.s_dialog_export_btn),
                getResources().getString(R.string.s_dialog_cancel)};
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        String time = simpleDateFormat.format(date);
        final SmartDialog exportDialog = new SmartDialog(getContext());
        exportDialog.setPresetTexts(new String[]{"xprowserBookmark_backup_" + time, getContext().getResources().getString(R.string.bookmark_more_export_bookmarks),
                getContext().getResources().getString(R.string.export_bookmark_file_dialog_edit_title), getContext().getResources().getString(R.string.export_bookmark_dialog_textview_title)
                + getDefaultExportBookmarksPath(), getContext().getResources().getString(R.string.export_bookmark_error_toast)});
        exportDialog.showByType(11, null, null, buttons);

        exportDialog.setConfirmEditListener(new SmartDialog.ConfirmEditDialogListener() {
            @Override
            public void onConfirm(int index, EditText[] editTexts, TextView[] textViews, View[] mingTiaoLine) {
                if (index == 0) {
                    ClickStats.record((byte) 2, (byte) 2, (byte) 12, "");
                    if (validateFileName(editTexts, textViews, mingTiaoLine)) {
                        checkOverwrite(exportDialog, editTexts);
                    }
                } else if (index == 1) {
                    ClickStats.record((byte) 2, (byte) 2, (byte) 13, "");
                }
            }
        });
        exportDialog.showSafely();
        // Set after showSafely so the keyboard opens with the dialog, ready for the file name.
        exportDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }

    /**
     * Uses the storage path from BrowserSettingsModel and falls back to ExportPaths.resolve when
     * that value is empty. checkOverwrite and exportToFile both call it, so they build the same
     * path.
     */
    private String getDefaultExportBookmarksPath() {

        BrowserSettingsModel privacyModel = BrowserSettingsModel.getInstance();
        String toStoragePath = privacyModel.getPrivacyString();

        if (TextUtils.isEmpty(toStoragePath)) {
            toStoragePath = ExportPaths.resolve(BrowserSettingsModel.getInstance().getPrivacyString());
        }
        return toStoragePath;
    }

    /**
     * Starts the export through BookmarkProvider and then shows the progress dialog; the
     * completion callback closes it. A result length above 0 counts as success, and 0 or less
     * records stat 14 and shows the failure toast.
     */
    private void exportToFile(final SmartDialog exportDialog, EditText[] editTexts, boolean isCover) {
        BookmarkProvider bookmarkProvider = new BookmarkProvider(getContext());
        bookmarkProvider.setCompleteCallback(new BookmarkProvider.ExportBookmarkCompleteCallback() {
            @Override
            public void onExportComplete(long resultLength) {
                if (resultLength > 0) {
                    ToastUtils.showShort(getContext(), getResources().getString(R.string.export_bookmark_toast_successful));
                } else {
                    ClickStats.record((byte) 2, (byte) 0, (byte) 14, "");
                    ToastUtils.showShort(getContext(), getResources().getString(R.string.export_bookmark_toast_failed));
                }
                dismissProgressDialog();
            }
        });
        bookmarkProvider.export(getDefaultExportBookmarksPath(), editTexts[0].getText().toString(), isCover);
        exportDialog.hideKeyboardAndDismiss();
        showProgressDialog();
    }

    /**
     * The target file is path + "/" + name + ".db"; for example, name "my_backup" gives
     * ".../my_backup.db". If that file exists the export dialog is closed and the user is asked,
     * otherwise the export runs without overwriting.
     */
    private void checkOverwrite(final SmartDialog exportDialog, final EditText[] editTexts) {
        final String bookmarkName = editTexts[0].getText().toString();
        File file = new File(getDefaultExportBookmarksPath() + "/" + bookmarkName + ".db");

        if (file.exists()) {
            exportDialog.hideKeyboardAndDismiss();
            confirmOverwrite(exportDialog, editTexts, file);
        } else {
            exportToFile(exportDialog, editTexts, false);
        }
    }

    /**
     * OK exports with overwriting turned on. Cancel shows the original export dialog again, so the
     * name the user typed can be edited.
     */
    private void confirmOverwrite(final SmartDialog exportDialog, final EditText[] editTexts, File file) {
        String[] buttons1 = {getResources().getString(R.string.s_dialog_ok),
                getResources().getString(R.string.s_dialog_cancel)};
        ClickStats.record((byte) 3, (byte) 1, (byte) 0, "");
        String content = getContext().getResources().getString(R.string.export_bookmarks_double_confirm_dialog_alterContent);
        final SmartDialog sureCoverDialog = new SmartDialog(getContext());
        sureCoverDialog.showByType(1, content, null, buttons1);
        sureCoverDialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int i, boolean[] isChecks) {
                if (i == 0) {
                    ClickStats.record((byte) 3, (byte) 2, (byte) 12, "");
                    exportToFile(exportDialog, editTexts, true);
                } else if (i == 1) {
                    ClickStats.record((byte) 3, (byte) 2, (byte) 13, "");
                    exportDialog.showSafely();
                }
            }
        });

        sureCoverDialog.showSafely();
    }

    /**
     * The name must be one or more ASCII letters, digits or underscores for the whole string:
     * "my_backup1" passes, while "my backup", "a.b" and an empty name fail. On failure the label
     * and underline turn the error colour and the underline shakes, and the dialog stays open.
     */
    private boolean validateFileName(EditText[] editTexts, TextView[] textViews, View[] mingTiaoLine) {
        String fileName = editTexts[0].getText().toString();
        Pattern pattern = Pattern.compile("[A-Za-z0-9_]+");
        Matcher matcher = pattern.matcher(fileName);

        if (matcher.matches()) {
            return true;
        } else {
            Animation shake = AnimationUtils.loadAnimation(getContext(), R.anim.shake);
            textViews[0].setTextColor(ContextCompat.getColor(getContext(), R.color.bookmark_export_name_error));
            mingTiaoLine[0].setBackgroundColor(ContextCompat.getColor(getContext(), R.color.bookmark_export_name_error));
            mingTiaoLine[0].startAnimation(shake);
            ClickStats.record((byte) 2, (byte) 0, (byte) 11, "");
            return false;
        }
    }

    @Override
    public void onEnterEditMode() {
        adapter.selectAll(true);
    }

    @Override
    public void onExitEditMode() {
        adapter.selectAll(false);
    }

    @Override
    public void onEditCancel() {
        exitEditMode();
    }

    @Override
    public void onSelectFolder() {
        bookmarkModel.getBookmark().setProperty("bookmark_node_list", adapter.getSelectedItems());
        hideTitleActions();
        pauseContent();
        Intent intent = new Intent();
        intent.putExtra("bookmark_operator", 3);
        ((Activity) getContext()).setIntent(intent);
        ((Activity) getContext()).setContentView(R.layout.bookmark_select_folder);
    }

    /**
     * Picks the warning text by selection size: for two or more, a count-formatted message; for
     * exactly one, a folder or bookmark warning with its title; for none, it returns without a
     * dialog. node null and singleNode false make confirmDelete delete the whole selection.
     */
    @Override
    public void confirmDeleteSelected() {
        String message;
        List<BookmarkNode> selectedItems = adapter.getSelectedItems();
        if (selectedItems.size() > 1) {
            message = String.format(mContext.getString(R.string.bookmark_delete_more), selectedItems.size());
        } else {
            if (selectedItems.size() != 1) {
                return;
            }
            message = String.format(selectedItems.get(0).isFolder() ? mContext.getString(R.string.bookmark_folder_delete_warning) : mContext.getString(R.string.bookmark_delete_warning), selectedItems.get(0).title);
        }
        confirmDelete(message, null, false);
    }

    /**
     * i indexes the manager's current children list; a null entry is ignored, folders get the
     * folder menu and bookmarks the bookmark menu.
     */
    public void onItemClicked(int i) {
        List<BookmarkNode> list = bookmarkModel.getChildren();
        BookmarkNode bookmark = list.get(i);
        if (bookmark == null) {
            return;
        }
        if (!bookmark.isFolder()) {
            showBookmarkMenu(bookmark);
        } else {
            showFolderMenu(bookmark);
        }
    }

    // 拖拽书签
    public void moveBookmark(int i, int i1, int i2, int i3) {
        // i is the source index, i1 the destination, and i2 and i3 the indexes of the new
        // neighbours, with a negative value meaning none. The list from getChildren is edited in
        // place first. Example: [A,B,C,D] with i=0, i1=2 gives [B,C,A,D]; i2=1 and i3=3 then pass
        // C and D to insertNodeAt.
        List<BookmarkNode> children = bookmarkModel.getChildren();
        BookmarkNode moveFrom = children.get(i);
        children.remove(i);
        children.add(i1, moveFrom);
        BookmarkNode next = null;
        BookmarkNode prev = i2 >= 0 ? children.get(i2) : null;
        if (i3 >= 0) {
            next = children.get(i3);
        }
        bookmarkModel.insertNodeAt(moveFrom, prev, next);
    }

    //文件夹选项弹框
    private void showFolderMenu(final BookmarkNode node) {
        final Integer[] resources = {R.string.bookmark_edit_folder, R.string.bookmark_delete_folder};
        final SmartListDialog listDialog = new SmartListDialog(getContext());
        listDialog.setChoiceItems(resources, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listDialog.dismiss();
                int item = (Integer) view.getTag(R.id.tag_id);
                switch (item) {
                    case R.string.bookmark_edit_folder:
                        // Operator 2 opens the edit screen for an existing folder, with the
                        // current folder as its parent.
                        openFolderEditor(bookmarkModel.getCurrentFolder(), node, 2);
                        break;
                    case R.string.bookmark_delete_folder:
                        String string = mContext.getString(R.string.bookmark_folder_delete_warning);
                        string = String.format(string, node.title);
                        confirmDelete(string, node, true);
                        break;
                }
            }
        });
        listDialog.show();
    }

    //书签选项：后台打开 无痕打开 删除 编辑 添加到导航栏 生成桌面快捷方式 分享
    private void showBookmarkMenu(final BookmarkNode node) {
        WindowGuideStats.reportWindowGuide((byte) 2, (byte) 1);
        // In incognito mode the list has no "open in incognito tab" entry, and the background
        // entry uses its incognito label; both background labels lead to openInBackground below.
        Integer[] resources = TabSwitchController.isIncognito() ? new Integer[]{R.string.contextmenu_open_incognito_back, R.string.contextmenu_delete_bookmark, R.string.bookmark_edit,
                R.string.menubar_add_navigator, R.string.send_to_desk, R.string.contextmenu_share} : new Integer[]{R.string.contextmenu_openon_background,
                R.string.contextmenu_open_in_incognito_tab, R.string.contextmenu_delete_bookmark, R.string.bookmark_edit
                , R.string.menubar_add_navigator, R.string.send_to_desk, R.string.contextmenu_share};

        final SmartListDialog listDialog = new SmartListDialog(mContext);
        listDialog.setChoiceItems(resources, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listDialog.dismiss();
                int item = (Integer) view.getTag(R.id.tag_id);
                byte type = 0;
                switch (item) {
                    case R.string.contextmenu_openon_background:
                    case R.string.contextmenu_open_incognito_back:
                        openInBackground(node);
                        type = 2;
                        break;
                    case R.string.contextmenu_open_in_incognito_tab:
                        // Returns the URL to the caller with the "_incognito_" extra set, which
                        // closes this screen.
                        finishWithResult("_incognito_", node.url);
                        type = 3;
                        break;
                    case R.string.contextmenu_delete_bookmark:
                        String string = mContext.getString(R.string.bookmark_delete_warning);
                        string = String.format(string, node.title);
                        confirmDelete(string, node, true);
                        type = 4;
                        break;
                    case R.string.bookmark_edit:
                        // Operator 0 opens the edit screen for a single bookmark.
                        openFolderEditor(bookmarkModel.getCurrentFolder(), node, 0);
                        type = 5;
                        break;
                    case R.string.menubar_add_navigator:
                        new QuickSiteSelfDefineView(getContext()).showAddDialog(node.url, node.title);
                        type = 8;
                        break;
                    case R.string.send_to_desk:
                        ShortcutUtils.addShortcut(mContext, node.title, node.url);
                        type = 7;
                        break;
                    case R.string.contextmenu_share:
                        ShareHelper.share(mContext, node.url, node.title, false);
                        type = 9;
                        break;
                }
                WindowGuideStats.reportWindowGuide((byte) 2, type);
            }
        });
        // A BadTokenException from show means the window can no longer show a dialog; it is
        // ignored and the menu does not appear.
        try {
            listDialog.show();
        } catch (WindowManager.BadTokenException bte) {
        }
    }

    /**
     * Sends the URL back as the Intent action, with the given flag set to true as a boolean extra.
     * returnEnabled is cleared first so that the onBackPressed call finishes the screen instead of
     * being consumed by consumeBackPress.
     */
    public void finishWithResult(String flag, String url) {
        returnEnabled = false;
        pauseContent();
        Intent intent = new Intent();
        intent.setAction(url);
        intent.putExtra(flag, true);
        ((Activity) getContext()).setResult(Activity.RESULT_OK, intent);
        ((Activity) getContext()).onBackPressed();
    }

    //更新书签选中状态
    public void updateSelectionState(int selectedCount) {
        if (popupEditTitle != null) {
            popupEditTitle.setSelectAllBottonText(selectedCount == bookmarkModel.getChildren().size());
        }
        boolean visible = selectedCount > 0;
        popupEditFoot.setClearnLayoutEnable(visible);
        popupEditFoot.setMoveLayoutEnable(visible);
    }

    /**
     * Does nothing if the browser has no controller. Otherwise the URL loads with fixed flags, and
     * the confirmation popup is inflated from its ViewStub on first use only, because a ViewStub
     * can be inflated just once.
     */
    private void openInBackground(BookmarkNode node) {
        BrowserActivity activity = BrowserActivity.getInstance();

        if (activity.getController() != null) {
            activity.getController().loadUrl(new EntityStore(node.url),
                    -1610612704, 0);

            if (openInBackgroundPopup == null) {
                final ViewStub openInBackgroundStub = (ViewStub) findViewById(R.id.bookmark_open_inbackground_stub);
                View openInBackgroundView = openInBackgroundStub.inflate();
                openInBackgroundPopup = new OpenInBackgroundView(openInBackgroundView);
            }
            openInBackgroundPopup.show(node.favicon, node.url);
        }
    }

    /**
     * The edit title popup lives in the activity's stub, not in this view, and is inflated once on
     * first use; the null check prevents a second inflate of the same stub.
     */
    private void ensurePopupEditTitle() {
        if (popupEditTitle == null) {
            final ViewStub popupEditStub = (ViewStub) ((Activity) getContext()).findViewById(R.id.k_popup_edit_stub);
            View inflate = popupEditStub.inflate();
            popupEditTitle = (PopupEditTitle) inflate.findViewById(R.id.bookmark_popup_layout);
            popupEditTitle.setOnEditChangeListener(this);
        }
    }

    /**
     * The flag is set first because the popups and adapter read it. Entering edit mode enables
     * delete and move from the adapter's current checked count; leaving hides both popups. Drag
     * reordering is on only in edit mode.
     */
    private void setEditMode(boolean editModeEnabled) {
        editMode = editModeEnabled;
        int itemCount;
        if (editModeEnabled) {
            popupEditFoot.show();
            itemCount = adapter.getCheckedCount();
            boolean enabled = itemCount > 0;
            popupEditFoot.setClearnLayoutEnable(enabled);
            popupEditFoot.setMoveLayoutEnable(enabled);
        } else {
            popupEditFoot.hide();
        }
        if (editModeEnabled) {
            ensurePopupEditTitle();
            popupEditTitle.show();
        } else if (popupEditTitle != null) {
            popupEditTitle.hide();
        }
        adapter.setEditMode(editModeEnabled);
        bookmarkList.setDragEnabled(editModeEnabled);
    }

    /**
     * Returns early if edit mode was never entered, because popupEditTitle is created only then.
     */
    private void exitEditMode() {
        if (popupEditTitle == null) {
            return;
        }
        setEditMode(false);
    }

    /**
     * Shared by import, move, bulk delete and export; each one shows it and the matching callback
     * dismisses it.
     */
    Dialog progressDialog = null;

    private void showProgressDialog() {
        if (progressDialog == null) {
            progressDialog = new Dialog(getContext(), R.style.transparentDialog);
            progressDialog.setContentView(R.layout.progress_dialog);
            progressDialog.setCancelable(false);
        }
        progressDialog.show();
    }

    /**
     * Any exception from dismiss is swallowed, and the field is always cleared, so the next
     * showProgressDialog builds a fresh dialog.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }

        progressDialog = null;
    }

    //   导入书签
    private void showImportDialog(View anchor) {

        ClickStats.record((byte) 4, (byte) 1, (byte) 0, "");
        Integer[] resources;
        if (hasSystemBookmarks && isChromeImportAvailable()) {
            resources = new Integer[]{R.string.bookmark_import_from_chrome, R.string.bookmark_import_from_system, R.string.bookmark_import_from_local};
        } else if (isChromeImportAvailable()) {
            resources = new Integer[]{R.string.bookmark_import_from_chrome, R.string.bookmark_import_from_local};
        } else if (hasSystemBookmarks) {
            resources = new Integer[]{R.string.bookmark_import_from_system, R.string.bookmark_import_from_local};
        } else {
            resources = new Integer[]{R.string.bookmark_import_from_local};
        }
        final SmartListDialog listDialog = new SmartListDialog(getContext());
        listDialog.setChoiceItems(resources, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                listDialog.dismiss();
                byte type = 0;
                int item = (Integer) view.getTag(R.id.tag_id);
                switch (item) {
                    case R.string.bookmark_import_from_system:
                        String systemTitle = getResources().getString(R.string.bookmark_android_browser_bookmarks);
                        bookmarkModel.importFrom(null, getRootFolder(), createFolderNode(systemTitle), BookmarkSource.SYSTEM, getContext());
                        showProgressDialog();
                        type = 6;
                        break;
                    case R.string.bookmark_import_from_chrome:
                        String chromeTitle = getResources().getString(R.string.bookmark_chrome_bookmarks);
                        bookmarkModel.importFrom(null, getRootFolder(), createFolderNode(chromeTitle), BookmarkSource.CHROME, getContext());
                        showProgressDialog();
                        type = 5;
                        break;
                    case R.string.bookmark_import_from_local:
                        hideTitleActions();
                        pauseContent();
                        Intent intent = new Intent();
                        intent.putExtra("key_from", 2);
                        ((Activity) getContext()).setIntent(intent);
                        ((Activity) getContext()).setContentView(R.layout.setting_storage_layout);
                        type = 7;
                        break;
                }
                ClickStats.record((byte) 4, (byte) 2, type, "");
            }
        });
        listDialog.show();
    }

    /**
     * Button 0 deletes. A single node is deleted without a progress dialog. The selection path
     * clears editMode, shows the dialog, and relies on onNodesReordered to close it. Button 1
     * closes the dialog.
     */
    private void confirmDelete(String message, final BookmarkNode node, final boolean singleNode) {
        String delete = mContext.getString(R.string.delete).toUpperCase();
        String cancel = mContext.getString(R.string.cancel);
        final SmartDialog dialog = new SmartDialog(mContext);
        dialog.showByType(7, message, null, new String[]{delete, cancel});
        dialog.setDialogListener(new SmartDialog.KSmartDialogListener() {
            @Override
            public void onResult(int btnIndex, boolean[] options) {
                if (btnIndex == 0) {
                    if (singleNode) {
                        bookmarkModel.deleteNode(node);
                    } else {
                        editMode = false;
                        bookmarkModel.deleteSelected(adapter.getSelectedItems());
                        showProgressDialog();
                    }
                } else if (1 == btnIndex) {
                    dialog.hideKeyboardAndDismiss();
                }
            }
        });
        dialog.showSafely();
    }

    //打开书签修改页
    private void openFolderEditor(BookmarkNode parent, BookmarkNode node, int op) {
        IBookmark bookmark = bookmarkModel.getBookmark();
        bookmark.setProperty("bookmark_parent_node", parent);
        bookmark.setProperty("bookmark_node", node);
        hideTitleActions();
        pauseContent();
        Intent intent = new Intent();
        intent.putExtra("bookmark_operator", op);
        ((Activity) getContext()).setIntent(intent);
        ((Activity) getContext()).setContentView(R.layout.bookmark_edit_folder);
    }

    private BookmarkNode createFolderNode(String folderName) {
        BookmarkNode folder = new BookmarkNode(true);
        folder.title = folderName;
        return folder;
    }

    /**
     * A new root folder node is built on each call, so isRootFolder depends on BookmarkNode.equals
     * to match the current folder against it.
     */
    private BookmarkNode getRootFolder() {
        return BookmarkNode.createFolder(getResources().getString(R.string.bookmark_root_folder_name));
    }

    private boolean isRootFolder(BookmarkNode folder) {
        return folder.equals(getRootFolder());
    }

    /**
     * Gets the manager's results and applies them to the list and title. Each callback refreshes
     * the list or reopens a folder, shows a toast, and in most cases closes the progress dialog.
     */
    private IBookmark.IBookmarkActionListener actionListener = new BookmarkListenerAdapter() {

        private AtomicBoolean initialFlag = new AtomicBoolean(true);

        // A folder's contents have arrived: it becomes the current folder, its children are
        // appended to the manager's list, and the view is redrawn.
        @Override
        public void onChildrenAdded(BookmarkNode parent, List<BookmarkNode> children) {
            bookmarkModel.setCurrentFolder(parent);
            bookmarkModel.appendChildren(children);
            refreshList();
        }

        @Override
        public void onChildAdded(BookmarkNode parent, BookmarkNode child, int index) {
            // Children added to any folder other than the one shown, or with a negative index, are
            // ignored.
            if (!parent.equals(bookmarkModel.getCurrentFolder()) || index < 0) {
                return;
            }
            bookmarkModel.addChild(child);
            refreshList();
        }

        @Override
        public void onNodeAddedAt(BookmarkNode parent, int position) {
            // A non-negative position removes the node from the local list and shows the
            // single-delete success toast; a negative position shows the failure toast. This path
            // never closes the progress dialog.
            if (position >= 0) {
                bookmarkModel.removeNode(parent);
                refreshList();
                showMessage(R.string.bookmark_delete_successful);
            } else {
                showMessage(R.string.bookmark_delete_failed);
            }
        }

        @Override
        public void onNodesReordered(List<BookmarkNode> nodes, int position) {
            // Bulk delete result: on success the nodes are removed locally; the progress dialog
            // closes in both cases.
            if (position >= 0) {
                bookmarkModel.deleteNodes(nodes);
                refreshList();
                showMessage(R.string.bookmarks_delete_successful);
            } else {
                showMessage(R.string.bookmarks_delete_failed);
            }
            dismissProgressDialog();
        }

        @Override
        public void onChildrenAddedAt(BookmarkNode parent, List<BookmarkNode> children, int position) {
            // Move result: on success the current folder is reloaded to show that the items are
            // gone.
            if (position >= 0) {
                bookmarkModel.openFolder(bookmarkModel.getCurrentFolder());
                showMessage(R.string.bookmark_move_successful);
            } else {
                showMessage(R.string.bookmark_move_failed);
            }
            dismissProgressDialog();
        }

        @Override
        public void onNodeMoved(BookmarkNode node, BookmarkNode parent, BookmarkSource source, int position) {
            // Import result: the view always goes back to root, since the imported folder is
            // created under it. Only a position above 0 counts as success, so 0 is reported as a
            // failure.
            bookmarkModel.openFolder(getRootFolder());
            String path = null;

            byte type;
            if (position > 0) {
                type = 8;
                showMessage(R.string.bookmark_successfully_imported);
            } else {
                if (importFilePath != null) {
                    // On failure the text after the last dot is kept, for example "backup.html"
                    // gives "html"; with no dot, lastIndexOf returns -1 and the whole path is
                    // kept. Stats are recorded only for local imports.
                    path = importFilePath.substring(importFilePath.lastIndexOf(".") + 1);
                }
                type = 9;
                showMessage(R.string.bookmark_failed_import);
            }

            if (source == BookmarkSource.LOCAL) {
                ClickStats.record((byte) 5, (byte) 2, type, path == null ? "" : path);
            }
            dismissProgressDialog();
        }

        private void showMessage(int errorMessage) {
            Toast.makeText(getContext(), getResources().getString(errorMessage), Toast.LENGTH_SHORT).show();
        }
    };
}
