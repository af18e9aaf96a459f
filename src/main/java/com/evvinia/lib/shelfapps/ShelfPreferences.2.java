package com.evvinia.lib.shelfapps;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.view.View;
import android.widget.TextView;
import app.billing.BillingFacade;
import app.billing.Product2;
import base.shared.lib.display.ThemeHelper;
import com.evvinia.lib.centraldata.PreferenceStore;
import com.evvinia.lib.utility.CommonUtils;
import com.evvinia.lib.utility.ResourceText;
import java.util.HashMap;
import java.util.List;

  public class ShelfPreferences extends PreferenceActivity
    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    private static int actionFilter;

    protected ShelfPreferences activity = this;

    private int requestCode = 100;

    private HashMap<String, Product2> cache = new HashMap<String, Product2>();

    /**
     * Fills the receipt history and purchasable items from the billing facade, and does nothing if
     * either category is absent from the loaded XML.
     */
    private void populateStorePreferences() {

      PreferenceCategory iap_cat = (PreferenceCategory) findPreference("pref_cat_store_iap");
      PreferenceCategory receipts_cat = (PreferenceCategory) findPreference("pref_cat_store_history");

      if (receipts_cat == null || iap_cat == null) return;

      // Both lists are rebuilt from scratch each time, so repeated calls never duplicate rows.
      iap_cat.removeAll();
      receipts_cat.removeAll();

      if (!BillingFacade.isActive()) {
        // With billing inactive, both categories are removed entirely on API 26 and up; on older
        // versions they stay in place but empty.
        if (CommonUtils.isSdkAtLeast(26)) {
          iap_cat.getParent().removePreference(iap_cat);
          receipts_cat.getParent().removePreference(receipts_cat);
        }
        return;
      }

      List<Product2> skus = BillingFacade.getProducts();
      List<Product2> receipts = BillingFacade.getReceipts();
      BillingFacade.getStoreId();

      int count = 0;

      for (int i=0; i<receipts.size(); i++) {
        Product2 p = receipts.get(i);

        Preference title = new Preference(this);
        title.setPersistent(false);

        // One counter orders both categories: receipts take 1..n and store rows continue from n+1,
        // so the store rows follow the receipts.
        title.setOrder(++count);

        String tt = p.title;
        // A receipt without a title borrows it from the matching product, and falls back to a name
        // derived from its category if that is blank too.
        if (CommonUtils.isNullOrBlank(tt)) {
          p.mergeFrom(skus);
          tt = p.title;
        }
        if (CommonUtils.isNullOrBlank(tt)) {
          tt =this.getProductTitle(p.category);
        }

        title.setTitle(tt);

        String s = p.priceText + "\n" + ResourceText.getText(this, StringIds.iap_purchased) + ":" +  p.description;
        if (p.consumed) {
          s += "\n" + ResourceText.getText(this, StringIds.iap_cancelled) + ":" +  p.currency;
        }
        s += "\n(" + ResourceText.getText(this, StringIds.iap_receipt) + ":" +  p.orderId + ")";

        title.setSummary(s.trim());

        receipts_cat.addPreference(title);
      }

      cache.clear();

      for (int i=0; i<skus.size(); i++) {
        final Product2 p = skus.get(i);
        if (p.consumed) continue;
        // Consumed products, or any with an empty category, title or extraInfo, are never offered.
        // These fields must be non-null here, as isEmpty() is called on them directly.
        if (p.category.isEmpty() || p.title.isEmpty() || p.extraInfo.isEmpty()) continue;

        // SKUs are keyed by upper-cased category, so two products that differ only in case give a
        // single row; the first one in the list wins.
        String sku =  p.category.toUpperCase();
        if (cache.containsKey(sku)) continue;
        cache.put(sku, p);

        final IapPreference title = new IapPreference(this);
        title.setKey("pref_iap_purchase_now_" + sku);

        title.setPersistent(false);
        title.setOrder(++count);
        title.setWidgetLayoutResource(ResourceId.pref_iap);

        title.setTitle(p.title);
        title.setSummary(p.priceText +"\n(" + ResourceText.getText(this
          , (p.hasCategory() ? StringIds.iap_consumable : StringIds.iap_not_consumable)) + ")");

        // Runs on each change of this row: shows extraInfo on the right, or, once the row is
        // disabled, a purchased label with the icon hidden; if no price view is found, a disabled
        // row hides its whole widget frame.
        title.changeListener = new Preference.OnPreferenceChangeListener() {
          @Override
          public boolean onPreferenceChange(Preference preference, Object newPref) {
            View w = title.widgetFrame;
            if (w != null) {
              View t = w.findViewById(ViewIds.pref_iap_price_right);
              if (t != null && (t instanceof TextView)) {
                TextView tv = (TextView) t;
                tv.setText(p.extraInfo);
                if (!title.isEnabled()) {
                  if (BillingFacade.hasSku(p.category)) {
                    tv.setText(ResourceText.getText(activity, StringIds.iap_purchased_name));
                  } else {
                    tv.setText(ResourceText.getText(activity, StringIds.iap_purchased_pro_mode_name));
                  }
                  tv.setTextColor(ThemeHelper.getThemeColor(activity, android.R.attr.textColor, Color.GRAY));
                  t = w.findViewById(ViewIds.pref_iap_price_icon);
                  if (t != null) {
                    t.setVisibility(View.INVISIBLE);
                  }
                }
              } else if (!title.isEnabled()) {
                w.setVisibility(View.INVISIBLE);
              }
            }
            return true;
          }
        };

        // A licensed install disables every store row, so no purchase can start from here.
        if (PreferenceStore.isLicensed()) { // in proMode
          title.setEnabled(false);
        } else {
          // Rows where hasCategory() is false are treated as one-time items: once the SKU is owned
          // the row is disabled so it can't be bought again. Rows where it is true stay clickable.
          if (!p.hasCategory() && BillingFacade.hasSku(sku)) {
            title.setEnabled(false);
          } else {
            title.setOnPreferenceClickListener(this);
          }
        }

        iap_cat.addPreference(title);

      }
    }

    private void setupPreferenceEntries() {
      addPreferences(getPreferencesXml());
      setListPreferenceLang("pref_two_part_codes", FontCerts.array_two_part_codes, FontCerts.array_two_part_codes_values);
      setListPreferenceLang("pref_prefix_sequence", FontCerts.array_prefix_sequence, FontCerts.array_prefix_sequence);
      setListPreferenceLang("pref_autostart_screen", FontCerts.array_autostart_screen, FontCerts.array_autostart_screen_values);

    }

}
