/*
 * Generic RecyclerView adapter that uses the caller's list as its backing store and hands binding
 * and view-type choice to an OnBindView callback. The type returned by getItemType is an index
 * into the layoutId array, so a single-layout adapter uses index 0. The add and remove helpers
 * change the list in place and send the matching range notification. Holder caches looked-up child
 * views in each item view's tag.
 */
package com.talnetor.fireengineer.common;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class RecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerAdapter.Holder> {

    /**
     * Held by reference, so changes made to the list elsewhere change what the adapter shows
     * without a notification.
     */
    private final List<T> data;
    private final int[] layoutId;
    private final LayoutInflater inflater;
    private OnBindView<T> onBindObserver;

    public RecyclerAdapter(List<T> data, int layoutId, LayoutInflater inflater, OnBindView<T> onBindObserver) {
        this(data, new int[]{layoutId}, inflater, onBindObserver);
    }

    public RecyclerAdapter(List<T> data, int[] layoutId, LayoutInflater inflater, OnBindView<T> onBindObserver) {
        this.data = data;
        this.layoutId = layoutId;
        this.inflater = inflater;
        this.onBindObserver = onBindObserver;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType must be a valid index into layoutId.
        View view = inflater.inflate(layoutId[viewType], parent, false);
        return new Holder(view);
    }

    @Override
    public int getItemViewType(int position) {
        // The observer must be non-null here, while onBindViewHolder checks for null.
        return onBindObserver.getItemType(data, position);
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (onBindObserver != null) {
            onBindObserver.onBind(holder, data, position);
        }
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    public boolean addViewAndRefresh(List<T> data) {
        try {
            // The insert position is read before addAll, so 5 existing items plus 3 new ones
            // notify range 5 to 7. Any exception, such as one from a null list, is swallowed and
            // reported as false.
            int insertPosition = this.data.size();
            int size = data.size();
            this.data.addAll(data);
            notifyItemRangeInserted(insertPosition, size);
            return true;
        } catch (Exception ignored) {

        }
        return false;
    }

    public void removeRangeItem(int start, int end) {
        // end is inclusive and must be a current index; start equal to end takes the single-item
        // path.
        if (start > end || end > data.size() - 1) return;
        if (start == end) {
            data.remove(start);
            notifyItemRemoved(start);
        } else {
            try {
                for (int i = start; i <= end; ++i) {
                    // Each removal at start shifts the next item into place, so start 2 and end 4
                    // remove the items at 2, 3 and 4.
                    data.remove(start);
                }
                notifyItemRangeRemoved(start, end - start + 1);
            } catch (Exception ignored) {
            }
        }
    }

    public List<T> getData() {
        return data;
    }

    public static abstract class OnBindView<T> {
        /**
         * onBind回调的时候会调用到
         *
         * @param holder  当前的ViewHolder，可以通过findView来查找，也建议通过TAG，提升查找效率
         * @param data    总的数据源，一般是用于信息赋值
         * @param viewPos 当前的ViewItem的位置
         */
        public abstract void onBind(Holder holder, List<T> data, int viewPos);


        /**
         * 可以通过重写该函数来实现子布局的加载，默认是0，即为构造时的layoutId
         *
         * @param data    总的数据源，一般是用于判断
         * @param viewPos 当前的ViewItem的位置
         * @return 返回当前的layoutId的所以，因为是数组
         */
        public int getItemType(List<T> data, int viewPos) {
            return 0;
        }
    }


    public static class Holder extends RecyclerView.ViewHolder {

        Holder(View itemView) {
            super(itemView);
        }

        /**
         * Each id is looked up once per item view and the result is kept in a SparseArray stored
         * as that view's tag. The tag is therefore reserved for this cache and must not be set to
         * anything else.
         */
        public <T extends View> T findView(int resId) {
            Object tag = itemView.getTag();
            View v;
            if (tag == null) {
                v = itemView.findViewById(resId);
                SparseArray<View> vs = new SparseArray<>();
                vs.append(resId, v);
                itemView.setTag(vs);
            } else {
                SparseArray<View> vs = (SparseArray<View>) tag;
                v = vs.get(resId);
                // A stored null triggers another lookup on the next call.
                if (v == null) {
                    v = itemView.findViewById(resId);
                    vs.put(resId, v);
                }
            }
            return (T) v;
        }
    }
}
