/*
 * A RecyclerView with a vertical LinearLayoutManager and a built-in adapter. The adapter counts
 * and types rows from itemList and forwards creating and binding to the subclass's two abstract
 * methods. Callers change rows through setItemList, which triggers a full rebind, or by editing
 * the shared list and then calling notifyItemChanged.
 */
package obnerel.li.view.recycler;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import obnerel.li.view.item.ListItem;

/**
 * A vertical RecyclerView that is its own adapter: subclasses make and bind the rows of the
 * item list.
 */
public abstract class BaseRecyclerView<T extends ListItem> extends RecyclerView {
    /**
     * Never null: it starts empty and setItemList swaps null for a new empty list, so getItemCount
     * and getItemViewType need no check.
     */
    private List<T> itemList = new ArrayList<>();
    private final Adapter<ViewHolder> adapter = new Adapter<ViewHolder>() {
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return BaseRecyclerView.this.onCreateViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            BaseRecyclerView.this.onBindViewHolder(holder, position);
        }

        @Override
        public int getItemViewType(int position) {
            // Each row's view type is its item's getItemType, and it is passed on as viewType to
            // onCreateViewHolder.
            return BaseRecyclerView.this.itemList.get(position).getItemType();
        }

        @Override
        public int getItemCount() {
            return BaseRecyclerView.this.itemList.size();
        }
    };

    public BaseRecyclerView(Context context) {
        super(context);
        init(context);
    }

    public BaseRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setLayoutManager(new LinearLayoutManager(context));
        // Both constructors run this, so the view works the same whether made in code or inflated.
        setAdapter(this.adapter);
    }

    public abstract ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindViewHolder(ViewHolder holder, int position);

    /**
     * Shows the list itself, not a copy; getItemList hands the same list back.
     */
    public void setItemList(List<T> itemList) {
        this.itemList = itemList == null ? new ArrayList<T>() : itemList;
        this.adapter.notifyDataSetChanged();
    }

    public List<T> getItemList() {
        return this.itemList;
    }

    public void notifyItemChanged(int position) {
        this.adapter.notifyItemChanged(position);
    }
}
