/*
 * Launcher activity that, on create, copies values from its launch intent into fields: a
 * parcelable Intent and a long timestamp under fixed keys, plus an "hwData" string. Public getters
 * and setters expose these fields. It registers with the event bus on create. A map caches views
 * looked up by id.
 */
package ak.im.ui.activity;

import ak.im.utils.Log;
import ak.im.utils.EventBusUtils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public final class AxtLauncherActivity extends OldActivity {
   @Nullable
   private Intent jumpIntent;
   @Nullable
   private String hwData;

   private long timestamp;
   public Map _$_findViewCache = new LinkedHashMap<>();

   @Nullable
   public final Intent getJumpIntent() {
      return this.jumpIntent;
   }

   public final void setJumpIntent(@Nullable Intent jumpIntent) {
      this.jumpIntent = jumpIntent;
   }

   @Nullable
   public final String getHwData() {
      return this.hwData;
   }

   public final void setHwData(@Nullable String hwData) {
      this.hwData = hwData;
   }

   public final long getTimestamp() {
      return this.timestamp;
   }

   public final void setTimestamp(long timestamp) {
      this.timestamp = timestamp;
   }

   @Override
   protected void onCreate(@Nullable Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Log.i("axa", "oncreate");
      EventBusUtils.register(this);
      // The timestamp key is this same literal with "time" appended.
      Intent jump = (Intent)this.getIntent().getParcelableExtra("anVtcF9pbnRlbnQ=");
      this.jumpIntent = jump;
      // Defaults to 0 when the extra is absent.
      this.timestamp = this.getIntent().getLongExtra("anVtcF9pbnRlbnQ=time",0);
      Log.i("AxtLauncherActivity","set time is " + this.timestamp);

      String hwData = this.getIntent().getStringExtra("hwData");
      this.hwData = hwData;

   }

   /**
    * Empties the view cache, so the next lookup calls findViewById again.
    */
   public void _$_clearFindViewByIdCache() {
      this._$_findViewCache.clear();
   }

   @Nullable
   public View _$_findCachedViewById(int viewId) {
      Map cache = this._$_findViewCache;
      View view = (View)cache.get(viewId);
      if (view == null) {
         view = this.findViewById(viewId);
         if (view != null) {
            cache.put(viewId, view);
         } else {
            view = null;
         }
      }

      return view;
   }
}
