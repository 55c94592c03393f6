/*
 * Vertical LinearLayout that acts as a list without scrolling. setAdapter removes all children and
 * adds one view per adapter position, each with a click handler that passes its position to the
 * item click listener. Nothing is recycled: onDataChanged rebuilds every row from the stored
 * adapter and width flag.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

public class ListViewLayout extends LinearLayout {
   
   private AdapterView.OnItemClickListener mListener = null;
   private BaseAdapter mAdapter;
   private boolean mWidthMatchParent = true;
   
   public ListViewLayout(Context context, AttributeSet attrs) {
      super(context, attrs);
      init();
   }
   
   public ListViewLayout(Context context) {
      super(context);
      init();
   }
   
   public void init() {
      setOrientation(LinearLayout.VERTICAL);
   }
   
   public void clear() {
      removeAllViews();
   }
   
   public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
      mListener = listener;
   }
   
   /**
    * If widthMatchParent is false, rows get wrap-content size with weight 1 and share any leftover
    * space. A null view is skipped but keeps its index, so later rows still report their own
    * position.
    */
   public void setAdapter(BaseAdapter adapter, boolean widthMatchParent) {
      removeAllViews();      
      mAdapter = adapter;
      mWidthMatchParent = widthMatchParent;
      int size = adapter.getCount();
      for (int i = 0; i < size; i++) {
         // convertView is always null, so the adapter must create a new view on each call.
         View v = adapter.getView(i, null, this);
         if (v != null) {
            v.setOnClickListener(new ItemClickListener(i));
            if (widthMatchParent) {
               addView(v);
            } else {
            LayoutParams params = new LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                                   LinearLayout.LayoutParams.WRAP_CONTENT,
                                                   1.0f);
            addView(v, params);
         }
      }
   }
   }
   
   public Object getAdapter() {
      return mAdapter;
   }
   
   /**
    * Needs an earlier setAdapter call, since it reuses that adapter and width setting.
    */
   public void onDataChanged() {
      setAdapter(mAdapter, mWidthMatchParent);
   }
   
   private class ItemClickListener implements View.OnClickListener {
      
      final private int mIndex;
      
      public ItemClickListener(int index) {
         mIndex = index;
      }
      
      public void onClick(View v) {
         if (mListener != null) {
            // The listener gets a null parent and id 0; only the view and the position carry
            // meaning.
            mListener.onItemClick(null, v, mIndex, 0);
         }
      }
   }
   
}
