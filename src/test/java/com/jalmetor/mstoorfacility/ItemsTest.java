/*
 * Drives the item screens end to end: the items grid and its paging, the AddItemOne form with its
 * storage prompt and gallery pick, the item screen, editing, deleting, the AddItemTwo picture
 * picker and the AddItemThree specifications list. It also covers failed or interrupted requests.
 * The helpers build on one another: openItems shows the grid, fillAddForm fills the add form and
 * picks a cover picture, and addItem submits that form and waits for the item screen. pick answers
 * a gallery request that the screen must already have started, so it always comes after the click
 * that opens the gallery.
 */
package com.jalmetor.mstoorfacility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jalmetor.mstoorfacility.Fragments.AddItemOne;
import com.jalmetor.mstoorfacility.Fragments.AddItemThree;
import com.jalmetor.mstoorfacility.Fragments.AddItemTwo;
import com.jalmetor.mstoorfacility.Fragments.EditItem;
import com.jalmetor.mstoorfacility.Fragments.InsertPoint;
import com.jalmetor.mstoorfacility.Fragments.Item;
import com.jalmetor.mstoorfacility.Fragments.Items;
import com.jalmetor.mstoorfacility.Fragments.MediaViewer;
import com.jalmetor.mstoorfacility.Fragments.PopupPrompt;
import com.jalmetor.mstoorfacility.Utils.ListItem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import merchant.MerchantServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ItemsTest extends AppTestCase {

    /**
     * The generic findViewById lets the call site receive a RecyclerView with no cast.
     */
    private static RecyclerView recycler(View root, int id) {
        return root.findViewById(id);
    }

    /**
     * Answers the gallery that the screen opened with a picture that the test makes.
     */
    private void pick(MainActivity main) throws IOException {
        // The nanoTime suffix gives every pick its own file, so the five picks in one test never
        // overwrite each other.
        File file = new File(app.getCacheDir(), "picked-" + System.nanoTime() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // A 40 by 30 solid red bitmap compressed to JPEG makes the file a real, decodable picture
        // rather than an empty file.
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The gallery request is the most recent activity started for a result; the assertion
        // checks it really is a GET_CONTENT intent before answering it.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        // The result is delivered as a gallery would deliver it: RESULT_OK with the file's Uri as
        // the data.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    private Items openItems(MainActivity main) {
        click(main.getWindow().getDecorView(), R.id.relativeManageItems);
        // The manage-items tile opens the Items fragment, which is then the top fragment.
        return top(main);
    }

    /**
     * Adds an item through the items menu and AddItemOne, allowing the storage permission when
     * asked; returns the item screen that opens once the item is saved.
     */
    private Item addItem(MainActivity main, Items items) throws Exception {
        click(fillAddForm(main, items), R.id.proceed);
        // Proceeding starts an upload; the Item screen replaces the form only after the server has
        // saved the item.
        waitUntil(() -> top(main) instanceof Item);
        Item item = top(main);
        // The item screen fills its texts from a load of its own, so the title is polled until it
        // is set.
        waitUntil(() -> text(item.requireView(), R.id.title).equals("Olive oil"));
        return item;
    }

    /**
     * Opens AddItemOne and fills its texts and picture; returns its view.
     */
    private View fillAddForm(MainActivity main, Items items) throws Exception {
        // The add action sits in the Items fragment's menu.
        menu(items.requireView(), R.id.addItem);
        AddItemOne add = top(main);
        View root = add.requireView();
        type(root, R.id.titleAr, "زيت زيتون");
        type(root, R.id.titleEn, "Olive oil");
        type(root, R.id.descriptionAr, "عصرة أولى");
        type(root, R.id.descriptionEn, "First pressing");

        // Tapping the cover picture first shows an explanatory prompt, before any system
        // permission request.
        click(root, R.id.coverPicture);
        PopupPrompt prompt = top(main);
        assertEquals(main.getString(R.string.permission_storage_message), text(prompt.requireView(), R.id.text));
        click(prompt.requireView(), R.id.continueButton);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks pass; the result is
        // then delivered to the activity by hand, with 0 being PackageManager.PERMISSION_GRANTED.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0, 0});
        // After the grant the screen opens the gallery, and pick answers it.
        pick(main);
        return root;
    }

    @Test
    public void addedItemOpensAndTheGridPagesToItsEnd() throws Exception {
        MainActivity main = signIn("en");
        Items items = openItems(main);
        // A new account starts with no items, so the grid shows its no-results panel first.
        waitUntil(() -> items.requireView().findViewById(R.id.relativeNoResults).getVisibility() == View.VISIBLE);

        Item item = addItem(main, items);
        assertEquals("First pressing", text(item.requireView(), R.id.description));
        RecyclerView pictures = recycler(item.requireView(), R.id.recyclerHorizontal);
        // The item's picture strip shows the uploaded cover first and an add-picture tile after
        // it.
        assertEquals(ListItem.item_image, pictures.getAdapter().getItemViewType(0));
        assertEquals(ListItem.item_add_image, pictures.getAdapter().getItemViewType(1));

        click(item.requireView(), R.id.back);
        RecyclerView grid = recycler(items.requireView(), R.id.recycler);
        // The grid uses three columns.
        assertEquals(3, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // Two rows: the single item plus a trailing more row.
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);
        assertEquals(ListItem.item_more, grid.getAdapter().getItemViewType(1));
        // Clicking the more row asks for the next page; with nothing left, the row turns into a
        // footer and the count stays at two.
        row(grid, 1).performClick();
        waitUntil(() -> grid.getAdapter().getItemViewType(1) == ListItem.item_footer);
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void addFormNeedsEveryTextAndAPictureFromAllowedStorage() throws Exception {
        MainActivity main = signIn("en");
        Items items = openItems(main);
        menu(items.requireView(), R.id.addItem);
        View root = ((AddItemOne) top(main)).requireView();
        type(root, R.id.titleAr, "زيت");
        // Only the Arabic title is filled, so validation stops at the English title; the error
        // text is that field's own label string.
        click(root, R.id.proceed);
        assertEquals(main.getString(R.string.title_en), ((EditText) root.findViewById(R.id.titleEn)).getError().toString());

        type(root, R.id.titleEn, "Oil");
        type(root, R.id.descriptionAr, "وصف");
        type(root, R.id.descriptionEn, "Text");
        // Storage denied: the gallery doesn't open, so there is no picture to send.
        click(root, R.id.coverPicture);
        click(((PopupPrompt) top(main)).requireView(), R.id.continueButton);
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{-1, -1});
        // Drains every activity started for a result and checks that none of them is the gallery.
        for (ShadowActivity.IntentForResult started; (started = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            assertNotEquals(Intent.ACTION_GET_CONTENT, started.intent.getAction());
        }
        click(root, R.id.proceed);
        // With no picture chosen, proceeding gives only a toast and sends nothing.
        assertEquals(main.getString(R.string.picture_not_ready), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadThatTheServerRefusesKeepsTheForm() throws Exception {
        MainActivity main = signIn("en");
        View root = fillAddForm(main, openItems(main));
        // A server that restarted knows no session: it answers 401.
        server.stop();
        server = MerchantServer.start();
        click(root, R.id.proceed);
        // The refused upload shows the connection-failure toast.
        waitUntil(() -> main.getString(R.string.failed_connection).equals(ShadowToast.getTextOfLatestToast()));
        // The form stays on top, so what was typed is not lost.
        assertTrue(top(main) instanceof AddItemOne);
    }

    @Test
    public void turningThePhoneWhileAnItemUploadsDropsTheReply() throws Exception {
        MainActivity main = signIn("en");
        View root = fillAddForm(main, openItems(main));
        // The upload runs on a thread of its own, where a crash would end the app.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        // The previous default handler is saved and restored in finally, so later tests run with
        // the normal handler.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        try {
            // sendThenTurn submits the form and recreates the activity while the reply is still
            // pending, then returns the new activity.
            MainActivity turned = sendThenTurn(root);
            assertEquals(List.of(), crashes);
            // The restored fragments still include the add form; the late reply neither crashes
            // nor navigates away from it.
            assertTrue(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof AddItemOne));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void leavingWhileTheGridLoadsDropsTheReply() throws Exception {
        MainActivity main = signIn("en");
        // The action passed in opens the items grid; leaveWhileLoading leaves while that grid is
        // still loading.
        leaveWhileLoading(main, () -> click(main.getWindow().getDecorView(), R.id.relativeManageItems));
        // Nothing is pushed on top once the late reply arrives.
        assertNull(top(main));
    }

    @Test
    public void gridPictureOpensTheItemWhosePictureOpensFullScreen() throws Exception {
        MainActivity main = signIn("en");
        Items items = openItems(main);
        click(addItem(main, items).requireView(), R.id.back);
        RecyclerView grid = recycler(items.requireView(), R.id.recycler);
        // Going back to the grid reloads it; two rows means the new item plus the more row.
        waitUntil(() -> grid.getAdapter().getItemCount() == 2);

        // Row 0 is the item's own cell, which opens its Item screen.
        row(grid, 0).performClick();
        Item item = top(main);
        waitUntil(() -> text(item.requireView(), R.id.title).equals("Olive oil"));
        row(recycler(item.requireView(), R.id.recyclerHorizontal), 0).performClick();
        MediaViewer viewer = top(main);
        // The viewer receives the picture through its "image" argument; the stored picture keeps
        // the jpg extension it was uploaded with.
        assertTrue(viewer.requireArguments().getString("image").endsWith(".jpg"));
        click(viewer.requireView(), R.id.back);
        // Back closes only the viewer and returns to the same item screen.
        assertTrue(top(main) instanceof Item);
    }

    @Test
    public void editingChangesTheItemScreen() throws Exception {
        MainActivity main = signIn("en");
        Item item = addItem(main, openItems(main));
        menu(item.requireView(), R.id.editItem);
        EditItem edit = top(main);
        View root = edit.requireView();
        // The edit form opens already filled with the item's current texts.
        assertEquals("Olive oil", text(root, R.id.titleEn));

        // A description of a single space counts as empty and fails validation.
        type(root, R.id.descriptionAr, " ");
        click(root, R.id.proceed);
        assertEquals(main.getString(R.string.description_ar), ((EditText) root.findViewById(R.id.descriptionAr)).getError().toString());

        type(root, R.id.descriptionAr, "عصرة ثانية");
        type(root, R.id.titleEn, "Olive oil, 1 l");
        click(root, R.id.proceed);
        // Success closes the edit form, leaving the same Item instance on top, and that screen
        // then shows the new title.
        waitUntil(() -> top(main) == item && text(item.requireView(), R.id.title).equals("Olive oil, 1 l"));
    }

    @Test
    public void turningThePhoneWhileAnEditIsSentDropsTheReply() throws Exception {
        MainActivity main = signIn("en");
        Item item = addItem(main, openItems(main));
        menu(item.requireView(), R.id.editItem);
        MainActivity turned = sendThenTurn(((EditItem) top(main)).requireView());
        // After recreation the edit form is still present, so the dropped reply did not close it.
        assertTrue(turned.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof EditItem));
    }

    @Test
    public void deletingClosesTheItemAndEmptiesTheGrid() throws Exception {
        MainActivity main = signIn("en");
        Items items = openItems(main);
        Item item = addItem(main, items);
        menu(item.requireView(), R.id.deleteItem);
        PopupPrompt prompt = top(main);
        // Deleting asks first, with the delete-item text.
        assertEquals(main.getString(R.string.delete_item), text(prompt.requireView(), R.id.text));
        click(prompt.requireView(), R.id.continueButton);
        // After deletion the item screen closes back to the grid it was opened from, and the grid,
        // now empty, shows its no-results panel.
        waitUntil(() -> top(main) == items);
        waitUntil(() -> items.requireView().findViewById(R.id.relativeNoResults).getVisibility() == View.VISIBLE);
    }

    @Test
    public void addTileOpensPickerOfUpToFivePicturesThenSpecifications() throws Exception {
        MainActivity main = signIn("en");
        Item item = addItem(main, openItems(main));
        // Row 1 of the picture strip is the add-picture tile, which opens AddItemTwo.
        row(recycler(item.requireView(), R.id.recyclerHorizontal), 1).performClick();
        AddItemTwo two = top(main);
        RecyclerView grid = recycler(two.requireView(), R.id.recycler);
        // The picker starts with a single add tile.
        waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 1);
        // Each round taps the current last tile, which is the add tile, and picks a picture into
        // it. Round 1 taps row 0, round 5 taps row 4.
        for (int picked = 1; picked <= 5; picked++) {
            row(grid, picked - 1).performClick();
            pick(main);
            // The loop variable is copied into an effectively final local so the lambda can read
            // it.
            int count = picked;
            waitUntil(() -> grid.getAdapter().getItemViewType(count - 1) == ListItem.item_image);
        }
        // After five pictures the count stays at five and row 4 is an image, so no add tile
        // follows the fifth picture.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(ListItem.item_image, grid.getAdapter().getItemViewType(4));
        ImageView tile = row(grid, 0).findViewById(R.id.image);
        // The picture, cropped to the tile by Glide, not the smaller grey placeholder.
        waitUntil(() -> tile.getDrawable() != null && tile.getDrawable().getIntrinsicWidth() == tile.getWidth());
        row(grid, 0).performClick();
        MediaViewer viewer = top(main);
        assertTrue(viewer.requireArguments().getString("image").endsWith(".jpg"));
        click(viewer.requireView(), R.id.back);
        // Closing the viewer returns to the same picker instance, which keeps its five picks.
        assertTrue(top(main) == two);

        click(two.requireView(), R.id.proceed);
        // Proceeding from the picker goes on to the specifications screen.
        assertTrue(top(main) instanceof AddItemThree);
    }

    @Test
    public void specificationsTakeTheCurrentLanguageUpToTwenty() throws Exception {
        // Signing in in Arabic makes the list show each point's Arabic text.
        MainActivity main = signIn("ar");
        // The specifications fragment is added directly; no item has to exist for it.
        main.addFragment(new AddItemThree());
        AddItemThree three = top(main);
        RecyclerView list = recycler(three.requireView(), R.id.recycler);
        // An empty list has one row, the tile that opens InsertPoint.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);

        row(list, 0).performClick();
        View insert = ((InsertPoint) top(main)).requireView();
        click(insert, R.id.proceed);
        // With both fields empty, the point is refused with a toast.
        assertEquals(main.getString(R.string.fill_one_field), ShadowToast.getTextOfLatestToast());
        type(insert, R.id.inArabic, "موقف سيارات");
        type(insert, R.id.inEnglish, "Parking");
        click(insert, R.id.proceed);
        // With both languages filled, the row shows the Arabic text because Arabic is the current
        // language.
        assertEquals("موقف سيارات", text(row(list, 0), R.id.text));

        // Each round fills only the English field, which is enough to add a point; the last row is
        // always the add tile, which is tapped.
        for (int points = 2; points <= 20; points++) {
            row(list, points - 1).performClick();
            View next = ((InsertPoint) top(main)).requireView();
            type(next, R.id.inEnglish, "Point " + points);
            click(next, R.id.proceed);
        }
        assertEquals(20, list.getAdapter().getItemCount());
        // At twenty points the last row is a point, not an add tile, so twenty is the limit.
        assertEquals(ListItem.item_point, list.getAdapter().getItemViewType(19));
    }
}
