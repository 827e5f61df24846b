/*
 * Tests the editor with native graphics, so bitmaps hold real pixels, against a local Trello
 * server started for each test. It covers the crop helper with worked pixel positions, a full
 * report from edits to the card on the server, sending while offline, and the rules that tie tool
 * buttons to strokes. Each screenshot is a white JPEG on disk, passed in with the same extras the
 * capture path uses.
 */
package com.gartalin.wmtbug.customview.imageEditing;

import static com.gartalin.wmtbug.TestSupport.waitFor;
import static com.gartalin.wmtbug.TestSupport.idle;
import static com.gartalin.wmtbug.TestSupport.touch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.graphics.*;
import android.net.ConnectivityManager;
import android.view.*;
import android.widget.EditText;

import com.gartalin.wmtbug.ExampleApp;
import com.gartalin.wmtbug.R;
import com.gartalin.wmtbug.TestSupport;
import com.gartalin.wmtbug.activity.ImageEditorActivity;
import com.gartalin.wmtbug.customview.HelpFloatingButton;
import com.gartalin.wmtbug.tools.ToolType;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import java.io.*;
import java.util.List;

import trello.TrelloServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditorTest {

    private TrelloServer trello;

    @Before
    public void setUp() throws IOException {
        trello = TestSupport.startTrello();
    }

    @After
    public void tearDown() throws ReflectiveOperationException {
        // Stopping the server and resetting the button singleton gives the next test a fresh
        // start.
        trello.stop();
        TestSupport.resetButton();
    }

    /** Starts the editor with the capture path's intent, on a white 200x300 screenshot. */
    private static ActivityController<ImageEditorActivity> startEditor() throws IOException {
        File shot = File.createTempFile("shot", ".jpg");
        Bitmap white = Bitmap.createBitmap(200, 300, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            white.compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageEditorActivity.class)
                .putExtra("boardId", ExampleApp.BOARD_ID).putExtra("file_path", shot.getPath());
        // setup brings the activity up to resumed and visible, and the idle lets its posted work
        // run.
        ActivityController<ImageEditorActivity> editor = Robolectric.buildActivity(ImageEditorActivity.class, intent).setup();
        idle();
        return editor;
    }

    private static void use(Activity editor, ToolType tool, String text) {
        // Tools are found by the same tag the activity looks up, the ToolType's name.
        editor.findViewById(R.id.tools).findViewWithTag(tool.name()).performClick();
        if (text != null) {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(dialog).getView()).setText(text);
            // Typing into the dialog's EditText and confirming runs the same path as a user
            // pressing OK.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        idle();
    }

    /** A stroke between two points given from the editing area's centre. */
    private static void stroke(View area, float dx0, float dy0, float dx1, float dy1) {
        // Offsets from the centre keep the strokes inside the area whatever size it is laid out
        // at.
        float cx = area.getWidth() / 2f;
        float cy = area.getHeight() / 2f;
        touch(area, MotionEvent.ACTION_DOWN, cx + dx0, cy + dy0);
        touch(area, MotionEvent.ACTION_MOVE, cx + dx1, cy + dy1);
        touch(area, MotionEvent.ACTION_UP, cx + dx1, cy + dy1);
    }

    private static boolean isColor(int pixel, int color) {
        // A tolerance of under 60 per channel still lets JPEG artifacts and anti-aliased edges
        // count as the colour.
        return Math.abs(Color.red(pixel) - Color.red(color)) < 60 && Math.abs(Color.green(pixel) - Color.green(color)) < 60
                && Math.abs(Color.blue(pixel) - Color.blue(color)) < 60;
    }

    @Test
    public void removeTransparencyCropsToDrawnBox() {
        Bitmap bitmap = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
        // Fully transparent means nothing to crop to, so the bitmap comes back at its full width
        // of 10.
        assertEquals(10, BitmapUtil.removeTransparency(bitmap).getWidth());
        bitmap.setPixel(9, 9, Color.RED);
        // One red pixel at (9,9) crops down to a single row.
        assertEquals(1, BitmapUtil.removeTransparency(bitmap).getHeight());
        bitmap.setPixel(2, 3, Color.RED);
        Bitmap box = BitmapUtil.removeTransparency(bitmap);
        // With red at (2,3) and (9,9), the box spans x 2..9 and y 3..9, so it is 8 wide and 7 high
        // with (2,3) at its top-left.
        assertEquals(8, box.getWidth());
        assertEquals(7, box.getHeight());
        assertEquals(Color.RED, box.getPixel(0, 0));
    }

    @Test
    public void editedReportIsSentAsCard() throws Exception {
        // The host's activity, and the button that the capture path hid.
        Robolectric.buildActivity(Activity.class).setup();
        // A host activity plus a button hidden the way the capture path hides it, so the editor's
        // onDestroy has something to show again.
        HelpFloatingButton.getInstance().setupView();
        idle();
        HelpFloatingButton.getInstance().hide();
        ActivityController<ImageEditorActivity> controller = startEditor();
        ImageEditorActivity editor = controller.get();
        View area = editor.findViewById(R.id.editor);
        use(editor, ToolType.BRUSH, null);
        stroke(area, -40, 60, 40, 60);
        use(editor, ToolType.ERASER, null);
        stroke(area, 30, 40, 30, 80);
        use(editor, ToolType.TEXT, "Hi");
        use(editor, ToolType.DESC, "The button is wrong");
        editor.findViewById(R.id.send).performClick();
        // The send chain replies on network threads, so waitFor keeps idling the main looper until
        // the card reply finishes the activity.
        assertTrue(waitFor(editor::isFinishing, 10000));
        assertEquals("Report sent", ShadowToast.getTextOfLatestToast());
        controller.pause().stop().destroy();
        idle();
        // The finishing editor's onDestroy has shown the button again.
        assertTrue(HelpFloatingButton.getInstance().isViewAttached());

        List<TrelloServer.TrelloList> lists = trello.lists(ExampleApp.BOARD_ID);
        assertEquals("Bugs", lists.get(0).name());
        TrelloServer.Card card = lists.get(0).cards().get(0);
        assertEquals("The button is wrong", card.desc());
        Bitmap sent = BitmapFactory.decodeByteArray(card.file(), 0, card.file().length);
        // These checks take the sent image's centre to be the editing area's centre.
        int cx = sent.getWidth() / 2;
        int cy = sent.getHeight() / 2;
        // Left of the erased spot the line is still red, while at 30 px right of the centre the
        // eraser has left white.
        assertTrue(isColor(sent.getPixel(cx - 20, cy + 60), Color.RED));
        assertTrue(isColor(sent.getPixel(cx + 30, cy + 60), Color.WHITE));
        boolean text = false;
        // Any blue pixel in a 60 by 40 box around the centre shows that the text was drawn.
        for (int x = cx - 30; x < cx + 30; x++)
            for (int y = cy - 20; y < cy + 20; y++)
                text |= isColor(sent.getPixel(x, y), Color.BLUE);
        assertTrue(text);

        ImageEditorActivity second = startEditor().get();
        second.findViewById(R.id.send).performClick();
        assertTrue(waitFor(second::isFinishing, 10000));
        // A second report with no edits finds the existing list by its name, so no second list is
        // made and the card count reaches 2.
        assertEquals(1, trello.lists(ExampleApp.BOARD_ID).size());
        assertEquals(2, lists.get(0).cards().size());
    }

    @Test
    public void offlineSendShowsErrorAndStays() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // With no active network, the client's interceptor fails the first request before the
        // server is reached.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ImageEditorActivity editor = startEditor().get();
        editor.findViewById(R.id.send).performClick();
        assertTrue(waitFor(() -> "No Internet Connection".equals(ShadowToast.getTextOfLatestToast()), 10000));
        // The error only shows a toast, and the activity stays open for another try.
        assertFalse(editor.isFinishing());
    }

    @Test
    public void toolRules() throws Exception {
        ImageEditorActivity editor = startEditor().get();
        PhotoEditorView area = editor.findViewById(R.id.editor);
        View tools = editor.findViewById(R.id.tools);
        View eraser = tools.findViewWithTag(ToolType.ERASER.name());
        int children = area.getChildCount();
        // Confirming an empty TEXT dialog adds no view.
        use(editor, ToolType.TEXT, "");
        assertEquals(children, area.getChildCount());

        assertFalse(eraser.isEnabled());
        use(editor, ToolType.BRUSH, null);
        // DOWN hides the tools for the stroke and UP shows them again; the first brush stroke also
        // enables the eraser.
        touch(area, MotionEvent.ACTION_DOWN, 100, 100);
        assertEquals(View.INVISIBLE, tools.getVisibility());
        touch(area, MotionEvent.ACTION_UP, 100, 100);
        assertEquals(View.VISIBLE, tools.getVisibility());
        assertTrue(eraser.isEnabled());
        use(editor, ToolType.ERASER, null);
        // A 40 px eraser tap on the spot of the 12 px dot leaves the layer blank, which disables
        // the eraser again.
        touch(area, MotionEvent.ACTION_DOWN, 100, 100);
        touch(area, MotionEvent.ACTION_UP, 100, 100);
        assertFalse(eraser.isEnabled());
    }
}
