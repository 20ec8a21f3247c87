package com.zendero.BTSnewsong;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is recomputed from the RecyclerView's width whenever it is attached.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int columnCount;
    /**
     * A weak reference, so a detached RecyclerView isn't kept alive by this manager.
     */
    protected WeakReference<RecyclerView> recyclerRef=new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int columnCount){
        super(context, columnCount);
    }

    /**
     * Picks the span count, starting at setSize, whose item width comes closest to the preferred item width.
     */
    protected final int computeSpanCount(int setSize){
        RecyclerView recycler = recyclerRef.get();
        if(recycler==null){
            return setSize;
        }
        if(recycler.getWidth()==0){
            // Not laid out yet; recompute once the layout pass is done.
            recycler.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recycler));
            return setSize;
        }
        Context context=recycler.getContext();
        if(LayoutUtils.useAdaptiveColumns(context)){
            final int recyclerWidth = recycler.getWidth();
            // Example: a reference width of 1200 and a setSize of 3 give a preferred item width of
            // 400 px.
            final int itemWidthPreference = LayoutUtils.getReferenceWidth(context)/setSize;
            final int minSpanCount=setSize;
            // Tries setSize through setSize+8. The result is never below setSize.
            final int maxSpanCount=minSpanCount+9;
            int optimalSpanCount=minSpanCount;
            int prevWidth=Integer.MAX_VALUE;
            for(int spanCount=minSpanCount;spanCount<maxSpanCount;spanCount++){
                int largestItemWidth=recyclerWidth/spanCount;
                int thisWidth=Math.abs(largestItemWidth-itemWidthPreference);
                if(thisWidth<prevWidth){
                    optimalSpanCount=spanCount;
                    prevWidth=thisWidth;
                }else if(thisWidth>prevWidth){
                    break;
                }
            }
            return optimalSpanCount;
        }
        return setSize;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recycler){
        super.onAttachedToWindow(recycler);
        recyclerRef=new WeakReference<>(recycler);
        // columnCount, the count the grid was set to, is the minimum. super.setSpanCount leaves it
        // as it is, so the same width gives the same count on every attach.
        super.setSpanCount(computeSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recycler,RecyclerView.Recycler pool){
        super.onDetachedFromWindow(recycler,pool);
        recyclerRef=new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spans){
        super.setSpanCount(spans);
        columnCount=spans;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView view){
            recyclerView=view;
        }

        @Override
        public final void onGlobalLayout(){
            // The listener removes itself first so it runs only once per layout. API levels below
            // 16 only have the older method name.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN){
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }else{
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(columnCount));
        }
    }
}
