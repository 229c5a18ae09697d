/*
 * Tests the address list and the add/edit form against the backend, as a team member with no
 * addresses. `fill` types the three text fields and, unless the province index is negative, picks
 * a region through the picker dialog's lists. `save` taps save and waits for the form to close.
 * `addresses` reads what the backend actually stored. The list is kept under an ActivityController
 * so that pause and resume can bring it back to the front after the form closes.
 */
package com.selmedor.selmedor.order;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.*;

import com.google.gson.*;
import com.selmedor.selmedor.R;
import com.selmedor.selmedor.activity.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static org.junit.Assert.*;

public class AddressTest extends OrderJob {

    private JsonArray addresses() {
        JsonObject a = call("/api/v3/userAddress", "type", "get");
        // A non-zero code is read as no addresses, so an empty account counts as zero instead of
        // failing.
        return a.get("code").getAsInt() == 0 ? a.getAsJsonArray("data") : new JsonArray();
    }

    /** Fills the form and picks province p, city c, district d in the region picker. */
    private static void fill(AddAddressActivity form, String name, String phone, String detail, int p, int c, int d) {
        ((EditText) form.findViewById(R.id.et_address_name)).setText(name);
        ((EditText) form.findViewById(R.id.et_address_phone)).setText(phone);
        ((EditText) form.findViewById(R.id.et_address_address)).setText(detail);
        // A negative province leaves the region unchanged, so only the text fields are rewritten.
        if (p < 0) return;
        waitFor(() -> { // taps are ignored until the area tree has loaded: tap again, as a user would
            if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
                form.findViewById(R.id.ll_address_address).performClick();
            }
            return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        });
        List<View> all = views(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        int[] at = {p, c, d};
        int k = 0;
        // Clicks the picker's lists in order, using the same index as both the position and the
        // id: province p, then city c, then district d.
        for (View v : all) if (v instanceof ListView) ((ListView) v).performItemClick(null, at[k], at[k++]);
        // The dialog's confirm text is matched by its label, since the dialog is found only as a
        // tree of views.
        for (View v : all) if (v instanceof TextView && "确定".contentEquals(((TextView) v).getText())) v.performClick();
    }

    private static void save(AddAddressActivity form) {
        form.findViewById(R.id.bt_address).performClick();
        // The form closes only after the backend accepts the save, so the wait covers the request.
        waitFor(form::isFinishing);
    }

    @Test
    public void addEditSetDefaultAndDelete() {
        login("13800000001", "123456"); // a team member with no address yet
        // A controller is kept so the list can be paused and resumed later, which reloads it when
        // returning from the form.
        ActivityController<AddressActivity> ctl = Robolectric.buildActivity(AddressActivity.class).setup();
        AddressActivity list = ctl.get();
        waitFor(() -> list.findViewById(R.id.ll_empty).getVisibility() == View.VISIBLE);
        list.findViewById(R.id.tv_title_add).performClick();
        // The add button starts the form; that Intent is used to open it.
        AddAddressActivity form = open(AddAddressActivity.class, nextStarted());
        // Picks 1, 1, 1, which gives 浙江省宁波市江北区.
        fill(form, "张三", "13900000001", "中山路 1 号", 1, 1, 1);
        assertEquals("浙江省宁波市江北区", text(form, R.id.tv_address_address));
        save(form);
        assertEquals("操作成功", lastToast());

        ctl.pause().resume(); // back on the list
        RecyclerView rv = list.findViewById(R.id.rv_address);
        View row = row(rv, 0);
        assertEquals("浙江省宁波市江北区中山路 1 号", text(row, R.id.tv_item_address));
        // The first address saved becomes the default without being asked.
        assertTrue("the only address is the default", row.findViewById(R.id.iv_item_default).isSelected());

        // edit: the form starts filled from the address, its default toggle included
        row.findViewById(R.id.ll_item_edit).performClick();
        AddAddressActivity edit = open(AddAddressActivity.class, nextStarted());
        assertEquals("张三", text(edit, R.id.et_address_name));
        assertEquals("浙江省宁波市江北区", text(edit, R.id.tv_address_address));
        assertTrue(edit.findViewById(R.id.iv_address_default).isSelected());
        // A province of -1 keeps the loaded region, so only the street changes.
        fill(edit, "张三", "13900000001", "中山路 2 号", -1, 0, 0);
        save(edit);
        JsonObject a = addresses().get(0).getAsJsonObject();
        // Checked as one string: still 1 address, the new street, area code 330205 for the region
        // picked, and still the default.
        assertEquals("1 中山路 2 号 330205 1", addresses().size() + " " + a.get("address").getAsString() + " "
                + a.get("area_code") + " " + a.get("is_default"));

        // a second address becomes the default, then the first is deleted
        call("/api/v3/userAddress", "type", "set", "user_name", "李四", "mobile", "13900000002", "address", "人民路 8 号");
        ctl.pause().resume();
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // Making row 1 the default moves it to the top, so 李四 becomes row 0.
        row(rv, 1).findViewById(R.id.ll_item_default).performClick();
        waitFor(() -> "李四".equals(text(row(rv, 0), R.id.tv_item_name)));
        assertTrue(row(rv, 0).findViewById(R.id.iv_item_default).isSelected());
        // Deletes the former first address, now row 1, leaving only 李四.
        row(rv, 1).findViewById(R.id.ll_item_delete).performClick();
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertEquals("李四", addresses().get(0).getAsJsonObject().get("user_name").getAsString());
    }

    @Test
    public void formRefusesEachMissingField() {
        login("13800000001", "123456");
        AddAddressActivity form = open(AddAddressActivity.class);
        // Each step fills the fields and expects one toast: name first, then an 11-digit phone,
        // then a region.
        String[][] steps = {{"", "", "", "请输入收货人"}, {"张三", "1390000", "", "请输入正确的手机号"},
                {"张三", "13900000001", "", "请选择地址"}};
        for (String[] s : steps) {
            fill(form, s[0], s[1], s[2], -1, 0, 0);
            form.findViewById(R.id.bt_address).performClick();
            assertEquals(s[3], lastToast());
        }
        // Picks 0, 1, 0: 广东省深圳市福田区.
        fill(form, "张三", "13900000001", "", 0, 1, 0);
        assertEquals("广东省深圳市福田区", text(form, R.id.tv_address_address));
        fill(form, "张三", "13900000001", "", 0, 2, 0); // a city without districts: 福田区 goes
        assertEquals("广东省东莞市", text(form, R.id.tv_address_address));
        form.findViewById(R.id.bt_address).performClick();
        assertEquals("请输入详细地址", lastToast());
        // A missing street keeps the form open and sends nothing, so the backend still holds no
        // address.
        assertFalse(form.isFinishing());
        assertEquals(0, addresses().size());

        offline(); // the save gets no answer
        // Every field is now valid, so the save actually goes out and gets no answer.
        fill(form, "张三", "13900000001", "中山路 1 号", -1, 0, 0);
        form.findViewById(R.id.bt_address).performClick();
        waitForFailure("操作失败");
    }
}
