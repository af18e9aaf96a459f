/*
 * Checks that each constant in the app's id-holder classes points at a resource entry of the same
 * name, and spot-checks three resource values. Each id is passed to getResourceEntryName, so a
 * holder whose number no longer matches the resource table fails with the expected name in the
 * message.
 */
package com.evvinia.lib.shelfapps;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The numeric holders' ids resolve to the resources of their names (res/values/public.xml). */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    /**
     * Resources of the Robolectric application, fetched once per test instance.
     */
    private final Resources res = RuntimeEnvironment.getApplication().getResources();

    /**
     * Compares only the entry name, not the resource type or package, so two resources of
     * different types that share a name would both pass.
     */
    private void check(String name, int id) {
        assertEquals(name, res.getResourceEntryName(id));
    }

    @Test
    public void numericIdsResolveToTheirNames() {
        check("app_name", StringResourceIds.app_name);
        check("yes", StringResourceIds.yes);
        check("abc_action_bar_home_description", StringResourceIds.abc_action_bar_home_description);
        check("shelf_type", IntResourceIds.shelf_type);
        check("array_grid_sizes", ResourceIds.array_grid_sizes);
        check("menu_items", MenuIds.menu_items);
        check("ic_launcher", LauncherIconIds.ic_launcher);
        check("navigation_drawer_open", app.drawer.StringIds.navigation_drawer_open);
        check("toolbar", app.drawer.ViewIds.toolbar);
        check("action_bar", app.drawer.ViewIds.action_bar);
        check("txt_connected", app.bluetooth.StringIds.txt_connected);
        check("advert_holder", app.billing.ViewIds.advert_holder);
        check("dlg_prompt_noads", com.evvinia.lib.centraldata.FieldMenus.dlg_prompt_noads);
        check("capture", app.resources.CaptureId.capture);
        check("result_isbn", app.resources.MessageIds.result_isbn);
        check("viewfinder_laser", app.resources.ViewIds.viewfinder_laser);
        // Beyond the names, the values themselves: pro_mode is the integer 0, the grid-size array
        // has four entries, and the yes string reads "Yes".
        assertEquals(0, res.getInteger(IntResourceIds.pro_mode));
        assertEquals(4, res.getStringArray(ResourceIds.array_grid_sizes).length);
        assertEquals("Yes", res.getString(StringResourceIds.yes));
    }
}
