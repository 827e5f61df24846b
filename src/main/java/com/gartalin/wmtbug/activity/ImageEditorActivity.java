/*
 * Shows the screenshot in a PhotoEditorView, lets the user draw, erase, add texts and set a
 * description, then sends the result as a Trello card. Send writes the edits back into the same
 * file and asks for the board (code 100). It then picks the list whose name matches
 * R.string.report_list, or creates it (code 101), and creates the card with the file (code 102).
 * Every reply comes back through onSuccess, which picks the next step by request code; onError
 * only shows a toast and leaves the activity open.
 */
package com.gartalin.wmtbug.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.gartalin.wmtbug.R;
import com.gartalin.wmtbug.customview.HelpFloatingButton;
import com.gartalin.wmtbug.customview.imageEditing.PhotoEditorView;
import com.gartalin.wmtbug.model.TrelloList;
import com.gartalin.wmtbug.model.boardList.BoardInfo;
import com.gartalin.wmtbug.network.ApiService;
import com.gartalin.wmtbug.tools.ToolType;

import java.io.File;
import java.io.IOException;

import io.reactivex.disposables.Disposable;

/**
 * Edits the screenshot from the "file_path" extra and reports it as a card on the board of the
 * "boardId" extra, in the list named by R.string.report_list.
 */
public class ImageEditorActivity extends Activity implements ApiService.ApiCallBack {

    private PhotoEditorView editorView;
    private ApiService apiService;
    /**
     * Holds only the latest call of the send chain; each step overwrites it, so onDestroy disposes
     * whichever call is pending.
     */
    private Disposable request;
    private String boardId;
    private File imageFile;
    /**
     * Kept across DESC dialogs, which open prefilled with it, and sent as the card's desc; it
     * stays empty if the user never sets one.
     */
    private String description = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_editor);
        boardId = getIntent().getStringExtra("boardId");
        // A missing file_path extra makes the File constructor throw NullPointerException; this
        // same file is read here and later overwritten by send.
        imageFile = new File(getIntent().getStringExtra("file_path"));
        apiService = new ApiService(this);
        editorView = findViewById(R.id.editor);
        editorView.setImage(BitmapFactory.decodeFile(imageFile.getPath()));
        ViewGroup tools = findViewById(R.id.tools);
        // The eraser button is the view tagged ERASER; setTools disables it until a stroke exists.
        editorView.setTools(tools, tools.findViewWithTag(ToolType.ERASER.name()));
        for (ToolType type : ToolType.values()) {
            // Each ToolType needs a view tagged with its name inside tools, because the lookup
            // result is used without a null check.
            tools.findViewWithTag(type.name()).setOnClickListener(v -> onToolSelected(type));
        }
        findViewById(R.id.send).setOnClickListener(v -> send());
    }

    private void onToolSelected(ToolType type) {
        // BRUSH and ERASER only switch the drawing view's mode, TEXT and DESC share one dialog,
        // and any other constant does nothing.
        switch (type) {
            case BRUSH:
                editorView.setBrushDrawingMode(true);
                break;
            case ERASER:
                editorView.brushEraser();
                break;
            case TEXT:
            case DESC:
                askText(type);
                break;
        }
    }

    private void askText(ToolType type) {
        EditText input = new EditText(this);
        if (type == ToolType.DESC)
            input.setText(description);
        new AlertDialog.Builder(this)
                .setTitle(type == ToolType.DESC ? R.string.description : R.string.text)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    String text = input.getText().toString();
                    // DESC replaces the description even with empty input, whereas TEXT adds a
                    // view only for non-empty text.
                    if (type == ToolType.DESC)
                        description = text;
                    else if (!text.isEmpty())
                        editorView.addText(text);
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void send() {
        // The edits are flattened into imageFile first, so the upload at code 102 carries the
        // edited image; if writing fails, no request is made.
        try {
            editorView.saveAsFile(imageFile);
        } catch (IOException e) {
            onError(e.getMessage());
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString("boardId", boardId);
        // Code 100 carries only boardId and expects a BoardInfo; onSuccess continues the chain
        // from its reply.
        request = apiService.doApiRequest(100, bundle, this, BoardInfo.class);
    }

    private void createCard(String listId) {
        Bundle bundle = new Bundle();
        // The card is named after the file and uploads the file at its path, which send has
        // already overwritten with the edits.
        bundle.putString("name", imageFile.getName());
        bundle.putString("idList", listId);
        bundle.putString("desc", description);
        bundle.putString("fileSource", imageFile.getPath());
        request = apiService.doApiRequest(102, bundle, this, Object.class);
    }

    @Override
    public <T> void onSuccess(Class<T> clazz, T object, Bundle bundle, int requestCode) {
        String listName = getString(R.string.report_list);
        if (requestCode == 100) {
            BoardInfo board = (BoardInfo) object;
            for (TrelloList list : board.lists) {
                if (listName.equals(list.name)) {
                    createCard(list.id);
                    return;
                }
            }
            // The reply's bundle gets idBoard and name added, and goes out with code 101 to create
            // the list.
            bundle.putString("idBoard", board.id);
            bundle.putString("name", listName);
            request = apiService.doApiRequest(101, bundle, this, TrelloList.class);
        } else if (requestCode == 101) {
            createCard(((TrelloList) object).id);
        } else {
            // Any other code, in this chain the card reply from 102, ends the report with a toast
            // and finish.
            Toast.makeText(this, R.string.report_sent, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    public void onError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onDestroy() {
        // Disposing ends the pending call's subscription, so its reply is not handled by a
        // destroyed activity.
        if (request != null)
            request.dispose();
        HelpFloatingButton button = HelpFloatingButton.getInstance();
        // The floating button comes back only when the activity is finishing, as after a sent
        // report or Back, and not when it is destroyed for a configuration change.
        if (isFinishing() && button != null)
            button.show();
        super.onDestroy();
    }
}
