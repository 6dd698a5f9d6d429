/*
 * Row contract: BaseRecyclerView asks each item for its view type.
 */
package obnerel.li.view.item;

/**
 * An item of a BaseRecyclerView; its type picks the view type of its row.
 */
public interface ListItem {
    int getItemType();
}
