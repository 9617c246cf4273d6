/*
 * Lets the user pick a location in up to three levels, province, city and area, from a bundled
 * JSON asset and returns it as a "location" result extra. onCreate reads the asset, parses it into
 * provinceNames plus two lookup maps, and only then wires the lists, because init builds the first
 * adapter from provinceNames. One level's list is shown at a time, and currentAdapter is swapped
 * on each step down or back. Picking an entry with nothing below it, or tapping confirm, finishes
 * the screen, setting a result only when the text differs from the location passed in.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.AKeyManager;
import im.ui.view.AddressListAdapter;
import im.ui.view.ClearEditText;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.resources.BinaryUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocationProvinceActivity extends SwipeBackActivity {
    private TextView titleBackView = null;
    private ClearEditText locationInput = null;

    private TextView confirmText;

    /**
     * 省
     */
    private ListView provinceList;
    /**
     * 市
     */
    private ListView cityList;
    /**
     * 区
     */
    private ListView areaList;

    private LinearLayout provinceLayout;

    /**
     * 省数组
     */
    private String[] provinceNames;

    /**
     * Adapter of whichever list is on screen; each level change builds a fresh one instead of
     * reusing the old one.
     */
    private AddressListAdapter currentAdapter;

    /**
     * The "location" extra the screen was opened with, possibly null; every exit path compares
     * against it to decide whether to set a result.
     */
    private String initialLocation = null;
    private String selectedProvince = null;//选中的省份信息
    private String selectedCity = null;//选中的城市信息
    private String selectedArea = null;//选中的区域信息

    /**
     * Whole asset as one JSON object; filled by readAddressAssets, read once by parseAddressJson
     * and then cleared.
     */
    private JSONObject addressData;

    /**
     * Province name to String[] of city names; a province whose entry has no "c" array gets no
     * key, which the province click treats as a final pick.
     */
    private Map cityMap = new HashMap();
    /**
     * City name to String[] of area names, keyed by city name alone, so a later city with the same
     * name in another province replaces the earlier entry; cities without an "a" array get no key.
     */
    private Map areaMap = new HashMap();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is added, so this call precedes
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.location_province);

        // Order matters: parsing needs addressData from the read, and init needs provinceNames
        // from the parse.
        readAddressAssets();
        parseAddressJson();
        init();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Checked only on the initial press of a gesture, not on moves or releases.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (isTouchInside(provinceList, event) && v != null) {
                //点在省份列表中，隐藏键盘
                hideKeyboard(v.getWindowToken());
            }
        }
        // The event is always passed on, so the lists still receive the tap that hid the keyboard.
        return super.dispatchTouchEvent(event);
    }

    /**
     * 隐藏键盘
     */

    private void hideKeyboard(IBinder token) {
        // A null token means there is no window to hide the keyboard from, so nothing is done.
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Tests only the vertical position: the raw Y must lie strictly between the view's top in its
     * window and that top plus its height, and X is ignored. For a view whose top is at 200 with
     * height 600, a Y of 450 is inside, while 200 and 800 are not. A null view counts as outside,
     * and the starting values in l are overwritten by getLocationInWindow.
     */
    private boolean isTouchInside(View view, MotionEvent event) {
        boolean inside = false;
        if (view != null) {
            int[] l = {view.getLeft(), view.getTop()};
            view.getLocationInWindow(l);
            inside = event.getRawY() > l[1] && event.getRawY() < l[1] + view.getHeight() ? true : false;
        }
        return inside;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Re-applied on every resume so a security mode change made elsewhere shows on return;
        // titleBackView is already set because onCreate runs init first.
        updateTitleTheme();
    }

    private void updateTitleTheme() {
        View headView = findViewById(R.id.main_head);
        // Only the exact "running_switch_on" mode picks the secure colors; any other value, null
        // included, gets the normal ones.
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
        }

    }

    private void init() {
        // May be null; the cursor is moved to the end only when text was given.
        initialLocation = getIntent().getStringExtra("location");
        confirmText = (TextView) findViewById(R.id.tv_address_confirm);
        provinceLayout = (LinearLayout) findViewById(R.id.province_ll);
        provinceList = (ListView) findViewById(R.id.province_list);
        cityList = (ListView) findViewById(R.id.citis_list);
        areaList = (ListView) findViewById(R.id.area_list);
        locationInput = (ClearEditText) findViewById(R.id.location_input);
        locationInput.setText(initialLocation);
        if (initialLocation != null)
            locationInput.setSelection(initialLocation.length());
        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        
        // The title back button shares navigateBack with the hardware back key, so both step up
        // one level.
        titleBackView.setOnClickListener(v -> onBackClick(v));
        
        provinceList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedProvince = (String) parent.getItemAtPosition(position);
                        // The clicked name is the key into the map built by parseAddressJson.
                        String[] cities = (String[]) cityMap.get(selectedProvince);
                        // A province without cities ends the picker with "province".
                        if (cities == null) {
                            // With no cities the province name alone is the result; if it matches
                            // the initial location ignoring whitespace, the screen just closes and
                            // the caller sees a cancelled result.
                            if (isLocationChanged(initialLocation, selectedProvince)) {
                                Intent intent = new Intent();
                                intent.putExtra("location", selectedProvince);
                                setResult(Activity.RESULT_OK, intent);
                            }
                            finish();
                            return;
                        }
                        // provinceLayout holds the province list, so hiding it leaves only the
                        // city list visible.
                        provinceLayout.setVisibility(View.GONE);
                        currentAdapter = new AddressListAdapter(context, cities);
                        cityList.setAdapter(currentAdapter);
                        currentAdapter.notifyDataSetChanged();
                        cityList.setVisibility(View.VISIBLE);
                    }
                }
        );

        cityList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedCity = (String) parent.getItemAtPosition(position);
                        String[] areas = (String[]) areaMap.get(selectedCity);
                        // Only cities with an area list go one level deeper; the others end the
                        // pick with "province city".
                        if (areas != null) {
                            cityList.setVisibility(View.GONE);
                            currentAdapter = new AddressListAdapter(context, areas);
                            areaList.setAdapter(currentAdapter);
                            currentAdapter.notifyDataSetChanged();
                            areaList.setVisibility(View.VISIBLE);
                        } else {
                            Intent intent = new Intent();
                            String fullAddress = selectedProvince + " " + selectedCity;
                            // This exit compares with exact equality, so spacing counts: "A B"
                            // against an initial "AB" sets a result here, and a null initial
                            // location always does.
                            if (!fullAddress.equals(initialLocation)) {
                                intent.putExtra("location", fullAddress);
                                setResult(Activity.RESULT_OK, intent);
                                finish();
                            } else {
                                finish();
                            }
                        }
                    }
                }
        );
        areaList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        selectedArea = (String) parent.getItemAtPosition(position);
                        Intent intent = new Intent();

                        // Example: province "A", city "B" and area "C" give "A B C"; an initial "A
                        // B C" or "ABC" both strip to "ABC", so the screen closes without a
                        // result.
                        String fullAddress = selectedProvince + " " + selectedCity + " " + selectedArea;
                        if (isLocationChanged(initialLocation, fullAddress)) {
                            intent.putExtra("location", fullAddress);
                            setResult(Activity.RESULT_OK, intent);
                            finish();
                        } else {
                            finish();
                        }
                    }
                }
        );

        bindConfirmClick();
        // Starts at the province level with an adapter over every province name.
        currentAdapter = new AddressListAdapter(LocationProvinceActivity.this, provinceNames);
        provinceList.setAdapter(currentAdapter);
        currentAdapter.notifyDataSetChanged();
    }

    /**
     * Expects a top-level "cn" array when the app language is "zh-CN" and an "en" array otherwise;
     * each province object has a name "p" and optional cities "c", each city a name "n" and
     * optional areas "a" whose objects carry the name "s". Missing "c" or "a" arrays are skipped
     * with continue, so those entries get no map key. A JSONException stops parsing and leaves any
     * later provinceNames slots null.
     */
    private void parseAddressJson() {
        JSONArray jsonArray;
        try {
            if (BinaryUtils.getLanguage().equals("zh-CN")) {
                jsonArray = addressData.getJSONArray("cn");
            } else {
                jsonArray = addressData.getJSONArray("en");
            }
            // Sized to every province, with or without cities, so the top list shows all of them.
            provinceNames = new String[jsonArray.length()];

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String provinceName = jsonObject.getString("p");
                provinceNames[i] = provinceName;

                JSONArray cityJsons;
                try {
                    cityJsons = jsonObject.getJSONArray("c");
                } catch (Exception e) {
                    continue;
                }

                String[] cityNames = new String[cityJsons.length()];
                for (int j = 0; j < cityJsons.length(); j++) {
                    JSONObject cityJson = cityJsons.getJSONObject(j);
                    String cityName = cityJson.getString("n");
                    cityNames[j] = cityName;

                    JSONArray areaJsons;
                    try {
                        areaJsons = cityJson.getJSONArray("a");
                    } catch (Exception e) {
                        continue;
                    }
                    String[] areaNames = new String[areaJsons.length()];
                    for (int k = 0; k < areaJsons.length(); k++) {
                        JSONObject as = areaJsons.getJSONObject(k);
                        String areaName = as.getString("s");
                        areaNames[k] = areaName;
                    }
                    areaMap.put(cityName, areaNames);
                }
                // Stored even when none of the province's cities had areas.
                cityMap.put(provinceName, cityNames);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Cleared once the maps and names hold everything the screen uses.
        addressData = null;
    }

    /**
     * Reads only the first line of the asset as UTF-8, so the whole JSON must sit on one line;
     * read or parse errors are printed and leave addressData null.
     */
    private void readAddressAssets() {
        BufferedReader bf = null;
        InputStream assetContent = null;
        try {
            assetContent = getAssets().open("global_country_data.json");
            bf = new BufferedReader(new InputStreamReader(assetContent, "UTF-8"));
            String str = bf.readLine();
            addressData = new JSONObject(str);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            try {
                bf.close();
                if (assetContent != null)
                    assetContent.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void bindConfirmClick() {
        confirmText.setOnClickListener(v -> confirmSelection(v));
    }

    /**
     * Returns the level above the list on screen: "province city" while areas show, the province
     * while cities show, and an empty string at the province level. With an initial "X Y",
     * confirming at the province level compares "" with "XY", finds a change, and returns an empty
     * location.
     */
    private void confirmSelection(View v) {
        Intent intent = new Intent();
        String address = "";
        if (areaList.getVisibility() == View.VISIBLE) {
            address = selectedProvince + " " + selectedCity;
        } else if (cityList.getVisibility() == View.VISIBLE) {
            address = selectedProvince;
        }
        if (isLocationChanged(initialLocation, address)) {
            intent.putExtra("location", address);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            finish();
        }
    }

    /**
     * A null or empty old address always counts as changed; otherwise all whitespace is stripped
     * from both before comparing, so "A B" and "AB" are equal. newAddress must not be null.
     */
    private boolean isLocationChanged(String oldAddress, String newAddress) {
        if (TextUtils.isEmpty(oldAddress)) {
            return true;
        }
        String oldLocation = oldAddress.replaceAll("\\s*", "");
        String newLocation = newAddress.replaceAll("\\s*", "");
        return !TextUtils.equals(oldLocation, newLocation);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Steps up one level instead of leaving at once; super is not called for this key, so the
        // activity's default back handling is not started.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            navigateBack();
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBackClick(View v) {
        navigateBack();
    }

    /**
     * From areas it rebuilds the city list of selectedProvince, from cities it shows the province
     * list again, and at the province level it finishes without setting a result.
     */
    private void navigateBack() {
        if (areaList.getVisibility() == View.VISIBLE) {
            String[] citis = (String[]) cityMap.get(selectedProvince);
            areaList.setVisibility(View.GONE);
            currentAdapter = new AddressListAdapter(context, citis);
            cityList.setAdapter(currentAdapter);
            currentAdapter.notifyDataSetChanged();
            cityList.setVisibility(View.VISIBLE);
        } else if (cityList.getVisibility() == View.VISIBLE) {
            cityList.setVisibility(View.GONE);
            currentAdapter = new AddressListAdapter(context, provinceNames);
            provinceList.setAdapter(currentAdapter);
            currentAdapter.notifyDataSetChanged();
            provinceLayout.setVisibility(View.VISIBLE);
        } else {
            finish();
        }
    }

}
