/*
 * Edits a bookmark, creates a folder or renames a folder, chosen by the "bookmark_operator" intent
 * extra: 1 creates a folder, 2 edits a folder, and 0 or any other value edits a bookmark. setTitle
 * reads the mode and shows the title bar's done action. setUp wires the inputs and fills them from
 * the "bookmark_node" and "bookmark_parent_node" store properties. Tapping the folder row swaps in
 * the folder-select layout. On return, onBackNavigate restores the mode and title bar and refills
 * the fields when a result was flagged. Saving hands the node to BookmarkManager, and listener
 * callbacks for a moved-out or added node navigate back.
 */
package com.galvano.toolkit;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.extreme.privacy.fast.xpbrowser.R;
import com.galvano.browser.model.IBookmark;
import com.galvano.browser.model.IBookmark.BookmarkNode;
import com.galvano.browser.model.impl.BookmarkManager;
import com.galvano.browser.view.AddressInputEditText;

public class BookmarkOperatorView extends ToolkitContentView implements View.OnClickListener, View.OnFocusChangeListener {

    private View titleLayout;
    private View urlLayout;
    private View folderLayout;
    private ImageView titleClearButton;
    private ImageView urlClearButton;
    private TextView doneButton;
    private AddressInputEditText titleInput;
    private AddressInputEditText urlInput;
    private TextView folderText;

    private BookmarkManager bookmarkModel;

    /**
     * Set only in setTitle. If setUp runs before setTitle, the fields are filled as for mode 0.
     */
    private int operationMode;

    public BookmarkOperatorView(Context context) {
        super(context);
    }

    public BookmarkOperatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookmarkOperatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setTitle(Activity activity) {
        // A missing extra reads as 0, so the screen defaults to editing a bookmark.
        operationMode = activity.getIntent().getIntExtra("bookmark_operator", 0);
        setupTitleBar(activity);
    }

    private void setupTitleBar(Activity context) {
        int resId;
        switch (operationMode) {
        case 1:
            resId = R.string.bookmark_create_folder_title;
            break;
        case 2:
            resId = R.string.bookmark_edit_folder_title;
            break;
        default:
            resId = R.string.bookmark_edit_bookmark_title;
            break;
        }
        context.setTitle(resId);
        // The done button belongs to the activity's shared title bar, not to this view. That is
        // why hideDoneAction hides it and detaches the listener whenever this view gives up the
        // screen.
        doneButton = (TextView) context.findViewById(R.id.k_title).findViewById(R.id.action_done);
        doneButton.setVisibility(View.VISIBLE);
        doneButton.setOnClickListener(this);
    }

    private void hideDoneAction() {
        doneButton.setVisibility(View.GONE);
        doneButton.setOnClickListener(null);
    }

    @Override
    public void setUp() {
        urlLayout = findViewById(R.id.bookmark_edit_url_layout);
        titleLayout = findViewById(R.id.bookmark_edit_title_layout);
        folderLayout = findViewById(R.id.bookmark_edit_folder_layout);
        titleClearButton = (ImageView) findViewById(R.id.bookmark_edit_title_clear_input);
        urlClearButton = (ImageView) findViewById(R.id.bookmark_edit_url_clear_input);
        titleInput = (AddressInputEditText) findViewById(R.id.bookmark_edit_title);
        urlInput = (AddressInputEditText) findViewById(R.id.bookmark_edit_url);
        folderText = (TextView) findViewById(R.id.bookmark_edit_folder);
        titleInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        titleInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        urlInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlInput.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        folderLayout.setOnClickListener(this);
        urlClearButton.setOnClickListener(this);
        titleClearButton.setOnClickListener(this);
        titleInput.setOnFocusChangeListener(this);
        urlInput.setOnFocusChangeListener(this);
        // Index 1 marks the URL field. Any other index, here 0, marks the title field.
        titleInput.addTextChangedListener(new FieldTextWatcher(0));
        urlInput.addTextChangedListener(new FieldTextWatcher(1));
        populateFields();
        // populateFields creates bookmarkModel when it is null, so this registration must come
        // after it.
        bookmarkModel.addListener(bookmarkListener);
    }

    private IBookmark.IBookmarkActionListener bookmarkListener = new IBookmark.BookmarkListenerAdapter() {
        @Override
        public void onNodeMovedOut(BookmarkNode node, BookmarkNode parent, int oldIndex) {
            // A negative old index is ignored. Otherwise the parent becomes the current node, the
            // listener is removed, and the screen goes back.
            if (oldIndex >= 0) {
                bookmarkModel.setCurrentNode(parent);
                pauseContent();
                ((Activity) BookmarkOperatorView.this.getContext()).onBackPressed();
            }
        }

        @Override
        public void onChildAdded(BookmarkNode node, BookmarkNode parent, int newIndex) {
            // Same pattern as onNodeMovedOut, but the added node also becomes the parent node
            // before the back press.
            if (newIndex >= 0) {
                bookmarkModel.setCurrentNode(parent);
                bookmarkModel.setParentNode(node);
                bookmarkModel.removeListener(bookmarkListener);
                ((Activity) BookmarkOperatorView.this.getContext()).onBackPressed();
            }
        }
    };

    @Override
    public void pauseContent() {
        bookmarkModel.removeListener(bookmarkListener);
    }

    @Override
    public void resumeContent() {
        bookmarkModel.addListener(bookmarkListener);
    }

    @Override
    public void onBackNavigate() {
        Activity context = (Activity) this.getContext();
        setupTitleBar(context);
        // Restores the mode, because opening the folder screen overwrote the extra with -1.
        context.getIntent().putExtra("bookmark_operator", operationMode);
        // The folder screen sets this flag when a folder was chosen. The fields are reloaded from
        // the store properties, and the flag is cleared so a later return without a choice does
        // not reload them.
        if (context.getIntent().getBooleanExtra("bookmark_result", false)) {
            populateFields();
            context.getIntent().putExtra("bookmark_result", false);
        }
        resumeContent();
    }

    @Override
    public void release() {
        hideDoneAction();
        pauseContent();
    }

    private void populateFields() {
        if (bookmarkModel == null) {
            bookmarkModel = new BookmarkManager();
        }
        // loadNodes always sets a parent, falling back to a new root folder, so the early return
        // below triggers only when no current node is stored.
        loadNodes();
        BookmarkNode node = bookmarkModel.getCurrentNode();
        BookmarkNode parentNode = bookmarkModel.getParentNode();
        if (node == null || parentNode == null) {
            return;
        }
        switch (operationMode) {
        // Only bookmark editing shows the URL row and fills it. Creating a folder leaves the title
        // empty with a hint, and editing a folder fills the title only. In every mode the cursor
        // is then placed at the end of the text.
        case 0:
            titleInput.setText(node.title);
            titleInput.setHint(R.string.bookmark_edit_bookmark_hint);
            urlLayout.setVisibility(View.VISIBLE);
            urlInput.setText(node.url);
            int len = lengthOf(urlInput.getText().toString());
            urlInput.setSelection(len);
            break;
        case 1:
            titleInput.setHint(R.string.bookmark_edit_folder_hint);
            break;
        case 2:
            titleInput.setText(node.title);
            titleInput.setHint(R.string.bookmark_edit_folder_hint);
            break;
        }
        folderText.setText(parentNode.title);
        int len = lengthOf(titleInput.getText().toString());
        titleInput.setSelection(len);
    }

    private void loadNodes() {
        BookmarkNode rootNode = (BookmarkNode) bookmarkModel.getBookmarkStore().getProperty("bookmark_node");
        bookmarkModel.setCurrentNode(rootNode);
        BookmarkNode parentNode = (BookmarkNode) bookmarkModel.getBookmarkStore().getProperty("bookmark_parent_node");
        // With no stored parent, a fresh folder node named after the root folder is used, so
        // folderText always has a title to show.
        if (parentNode == null) {
            parentNode = BookmarkNode.createFolder(getResources().getString(R.string.bookmark_root_folder_name));
        }
        bookmarkModel.setParentNode(parentNode);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.bookmark_edit_url_clear_input:
            urlInput.setText("");
            updateUrlClear();
            break;
        case R.id.bookmark_edit_folder_layout:
            // The current node is stored so that loadFolders on the folder screen reads it as that
            // screen's current node. The -1 extra written next makes that screen run in edit mode
            // rather than move mode.
            bookmarkModel.getBookmarkStore().setProperty("bookmark_node", bookmarkModel.getCurrentNode());
            ((Activity) mContext).getIntent().putExtra("bookmark_operator", -1);
            ((Activity) mContext).setContentView(R.layout.bookmark_select_folder);
            // While the folder screen is showing, the done action is removed and bookmark
            // callbacks are stopped. onBackNavigate restores both.
            hideDoneAction();
            pauseContent();
            break;
        case R.id.bookmark_edit_title_clear_input:
            titleInput.setText("");
            updateTitleClear();
            break;
        case R.id.action_done:
            saveBookmark();
            break;
        }
    }

    private void updateTitleClear() {
        String title = titleInput.getText().toString();
        // The clear button shows only when there is text. Making it non-focusable keeps focus in
        // the input field.
        if (!TextUtils.isEmpty(title)) {
            titleClearButton.setFocusable(false);
            titleClearButton.setVisibility(View.VISIBLE);
        } else {
            titleClearButton.setVisibility(View.GONE);
        }
    }

    private void updateUrlClear() {
        String url = urlInput.getText().toString();
        if (!TextUtils.isEmpty(url)) {
            urlClearButton.setFocusable(false);
            urlClearButton.setVisibility(View.VISIBLE);
        } else {
            urlClearButton.setVisibility(View.GONE);
        }
    }

    private void saveBookmark() {
        String title = titleInput.getText().toString();
        String url = urlInput.getText().toString();
        // validateInput returns true when the input is rejected, and it has already shown a toast
        // in that case.
        if (validateInput(title, url)) {
            return;
        }
        titleInput.hideKeyboard();
        urlInput.hideKeyboard();
        BookmarkNode parent = bookmarkModel.getParentNode();
        BookmarkNode current = bookmarkModel.getCurrentNode();
        // With no node to save, the result flag is still set, but nothing is written.
        if (parent == null || current == null) {
            ((Activity) mContext).getIntent().putExtra("bookmark_result", true);
            return;
        }
        // Mode 1 builds a new folder node and passes it to moveNode under the chosen parent. Other
        // modes update the current node in place, setting the URL only for non-folders, and pass
        // it to insertNode.
        if (1 == operationMode) {
            BookmarkNode toCreate = new BookmarkNode(true);
            toCreate.title = title;
            bookmarkModel.moveNode(parent, toCreate);
        } else {
            if (current.isFolder()) {
                current.title = title;
            } else {
                current.title = title;
                current.url = url;
            }
            bookmarkModel.insertNode(parent, current);
        }
        ((Activity) mContext).getIntent().putExtra("bookmark_result", true);
        return;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        int id = v.getId();
        switch (id) {
        case R.id.bookmark_edit_title:
            if (hasFocus) {
                updateTitleClear();
                titleLayout.setBackgroundResource(R.drawable.bookmark_edit_focus_bg);
            } else {
                titleLayout.setBackgroundResource(R.drawable.bookmark_edit_bg);
            }
            break;
        case R.id.bookmark_edit_url:
            if (hasFocus) {
                updateUrlClear();
                urlLayout.setBackgroundResource(R.drawable.bookmark_edit_focus_bg);
            } else {
                urlLayout.setBackgroundResource(R.drawable.bookmark_edit_bg);
            }
            break;
        }
    }

    /**
     * Input is rejected when a required field is blank after trimming. Bookmark editing requires a
     * title and a URL, and both folder modes require only a title. For example, a title of "  "
     * trims to empty, shows a toast, and returns true. Any other mode is never rejected.
     */
    private boolean validateInput(String title, String url) {
        boolean invalidInput = true;
        switch (operationMode) {
        case 0:
            if (TextUtils.isEmpty(title.trim()) || TextUtils.isEmpty(url.trim())) {
                Toast.makeText(mContext, R.string.bookmark_title_and_url_empty, Toast.LENGTH_LONG).show();
                return invalidInput;
            }
            break;
        case 1:
        case 2:
            if (TextUtils.isEmpty(title.trim())) {
                Toast.makeText(mContext, R.string.bookmark_title_empty, Toast.LENGTH_LONG).show();
                return invalidInput;
            }
            break;
        }
        return false;
    }

    /**
     * Returns 0 for null or empty text, otherwise the length. It is used to put the cursor at the
     * end of a field.
     */
    private int lengthOf(String string) {
        int size = 0;
        if (!TextUtils.isEmpty(string)) {
            size = string.length();
        }
        return size;
    }

    class FieldTextWatcher implements TextWatcher {

        int index;

        FieldTextWatcher(int input) {
            index = input;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing: we don't need to do something here
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable arg0) {
            // After every edit, the clear button of the matching field is shown or hidden to match
            // whether that field now has text.
            if (index == 1) {
                updateUrlClear();
            } else {
                updateTitleClear();
            }
        }
    }
}
