/*
 * A Swing list that shows named categories, each followed by its items, all held in one flat
 * DefaultListModel. The outer list keeps an ordered list of ListCategory objects, and each
 * category owns its ListItem objects. The model mirrors that structure: each category row is
 * followed by its item rows, but only while the category is expanded, so a category's model index
 * is found by summing the visible sizes of the categories before it. Mouse, key and selection
 * handlers toggle checkboxes, expand or collapse categories and move the selection across
 * selectable rows. They notify registered CategorizedListListener objects through the fire
 * methods, with lastSelection tracking which component carries the selected flag.
 */
package com.calrolia.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventListener;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class CLSCategorizedList extends JList
{
	/**
	 * Item flag bits are combined with | into ListItem.flags and tested with hasFlag.
	 */
	public static final int IF_NONE = 0;
	public static final int IF_SELECTED = 1 << 0;
	public static final int IF_CHECKED = 1 << 1;
	public static final int IF_DISABLED = 1 << 2;
	
	/**
	 * Category flag bits live in ListCategory.flags. CF_COLLAPSED also decides whether the
	 * category's items are present in the model, and CF_ITALICS, CF_UNDERLINE and CF_BOLD wrap the
	 * name in HTML tags in getDisplayString.
	 */
	public static final int CF_NONE = 0;
	public static final int CF_COLLAPSED = 1 << 0;
	public static final int CF_SELECTABLE = 1 << 1;
	public static final int CF_ITALICS = 1 << 2;
	public static final int CF_BOLD = 1 << 3;
	public static final int CF_UNDERLINE = 1 << 4;
	public static final int CF_SELECTED = 1 << 5;
	
    /**
     * Both icons are loaded from classpath resources when the list is built. The renderer shows
     * collapseIcon on expanded expandable categories and expandIcon on collapsed ones.
     */
    private ImageIcon expandIcon = new ImageIcon(getClass().getResource("/res/icon_expand.gif"));
    private ImageIcon collapseIcon = new ImageIcon(getClass().getResource("/res/icon_collapse.gif"));
    /**
     * When false, ListCategory.isExpandable reports false for every category and
     * ListCategory.setExpanded returns without doing anything.
     */
    private boolean categoryCollapsingEnabled;
    /**
     * When true, label items count as selectable for navigation and double-click submission;
     * checkbox items are selectable either way.
     */
    private boolean labelSelectionEnabled = false;
	/**
	 * The order of this list is the display order, and the model rows must stay aligned with it
	 * and with each category's expanded state.
	 */
	private ArrayList<ListCategory> categories;
	private DefaultListModel model;
	/**
	 * Holds the component most recently passed to fireItemSelected, which has its selected flag
	 * set; clearSelection resets it to null.
	 */
	private ListComponent lastSelection;
	/**
	 * Read only in fireItemSelected, where true suppresses a repeat notification for the component
	 * that is already lastSelection.
	 */
	private boolean eventsOnChangeOnly = false;
	/**
	 * Created lazily by addListListener, which is why every fire method checks for null before
	 * iterating.
	 */
	private ArrayList<CategorizedListListener> listListeners;

    public CLSCategorizedList(boolean bCategoryCollapsingEnabled, boolean bLabelSelectionEnabled)
    {
        super();
        categoryCollapsingEnabled = bCategoryCollapsingEnabled;
        labelSelectionEnabled = bLabelSelectionEnabled;
        // The model, renderer and handlers must be installed before any category can be added,
        // because addCategory writes straight into the model.
        initList();
    }

	public CLSCategorizedList() { this(true, true); }
	
	private void initList()
	{
		// The list keeps its own DefaultListModel and edits it directly, so rows must only be
		// added or removed through the category and item methods, or absolute indexes stop
		// matching the categories.
		categories = new ArrayList<ListCategory>();
		model = new DefaultListModel();
		setModel(model);
		setCellRenderer( new CategorizedListCellRenderer() );
		// The selection handler and lastSelection both assume that at most one row is selected at
		// a time.
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setLayoutOrientation(JList.VERTICAL);
		addKeyListener( new CategorizedListKeyHandler() );
		addListSelectionListener( new CategorizedListSelectionHandler() );
	}
    
    public boolean isCategoryCollapsingEnabled()
    {
        return categoryCollapsingEnabled;
    }
    
    /**
     * Turning collapsing off first expands every category, which puts their items back into the
     * model. This must run while the field is still true, because setExpanded returns early once
     * collapsing is disabled. Turning collapsing on again leaves every category expanded.
     */
    public void setCategoryCollapsingEnabled(boolean enabled)
    {
        if (enabled != categoryCollapsingEnabled)
        {
            if (!enabled)
            {
                for(ListCategory categorie : categories)
                {
                    categorie.setExpanded(true);
                }
            }
            categoryCollapsingEnabled = enabled;
        }
    }
	
	public synchronized void reset()
	{
		// Delegates to clearItems, which empties the categories, the rows and the selection.
		clearItems();
	}
	
	/**
	 * Returns the model row of a category's header by adding up the visible sizes of the
	 * categories before it, or -1 when out of range. Example: if category 0 is expanded with 2
	 * items (size 3) and category 1 is collapsed (size 1), category 2 sits at row 4.
	 */
	protected int getAbsoluteIndexOfCategory(int categoryIndex)
	{
		if (categoryIndex < 0 || categoryIndex >= categories.size())
		{ return -1; }
		int absIndex = 0;
		for(int i=0; i<categoryIndex; i++)
		{
			absIndex += categories.get(i).getVisibleSize();
		}
		return absIndex;
	}
	
	/**
	 * This is a linear search by exact name that returns the first match, or -1 when no category
	 * has that name.
	 */
	public int indexOfCategory(String name)
	{
		for(int i=0; i<categories.size(); i++)
		{
			if (categories.get(i).getName().equals(name))
			{ return i; }
		}
		return -1;
	}
	
	public ListCategory getCategory(String name)
	{
		int index = indexOfCategory(name);
		return index<0 ? null : categories.get(index);
	}
	
	@Override
	public String getToolTipText(MouseEvent evt)
	{
		// Only item rows have tooltips; category rows and positions outside any row give null.
		int index = super.locationToIndex(evt.getPoint());
		if (index < 0 || index >= model.size()) return null;
		ListComponent lc = (ListComponent)model.get(index);
		if (lc instanceof ListItem)
		{
			return ((ListItem)lc).getToolTip();
		}
		return null;
	}
	
	public ListCategory addCategory(int index, String name, boolean expandable, int flags)
	{
		// names are the key, since equals and hashCode use the name, so adding an existing name
		// only updates expandable and flags and keeps its position, items and collapsed state
		ListCategory existingCategory = getCategory(name);
		if (existingCategory != null)
		{
			// update values and return existing category
			existingCategory.setExpandable(expandable);
			// Keeps the current CF_COLLAPSED bit whatever the new flags say, because the model
			// rows already reflect that state. Example: for a collapsed category updated with
			// CF_BOLD, the stored flags become CF_BOLD | CF_COLLAPSED.
			existingCategory.setFlags(existingCategory.hasFlag(CF_COLLAPSED) ? flags | CF_COLLAPSED : flags & ~CF_COLLAPSED);
			return existingCategory;
		}

		// add category
		int insertionIndex = Math.min( Math.max(0, index), categories.size() );
		ListCategory category = new ListCategory(name, flags, expandable);
		categories.add(insertionIndex, category);

		// add displayed string to list model
		int itemIndex = getAbsoluteIndexOfCategory(insertionIndex);
		model.insertElementAt(category, itemIndex);
		
		return category;
	}
	
	public ListCategory addCategory(String name, boolean expandable, int flags)
	{
		return addCategory(categories.size(), name, expandable, flags);
	}

	public ListCategory addCategory(int index, String name, boolean expandable)
	{
		// Categories added without explicit flags are shown bold.
		return addCategory(index, name, expandable, CF_BOLD);
	}
	
	public ListCategory addCategory(String name, boolean expandable)
	{
		return addCategory(categories.size(), name, expandable);
	}
	
	public ListItem addItem(ListItemType type, String text, Object value)
	{
		// Items always go to the last category, so at least one category must exist; with none,
		// categories.get(-1) throws IndexOutOfBoundsException.
		ListCategory category = categories.get( categories.size() - 1 );
		return category.addItem(type, text, value);
	}
	
	public ListItem addItem(ListItemType type, String text)
	{
		// The display text doubles as the item's value.
		return addItem(type, text, text);
	}
	
	/**
	 * Collects checked checkbox items from every category, including collapsed ones, in display
	 * order.
	 */
	public ListItem[] getCheckedItems()
	{
		ArrayList<ListItem> checkedItems = new ArrayList<ListItem>();
		for(ListCategory categorie : categories)
		{
			ListItem[] catItems = categorie.getItems();
			for(ListItem catItem : catItems)
			{
				if (catItem.isCheckBox() && catItem.isChecked())
				{
					checkedItems.add(catItem);
				}
			}
		}
		return checkedItems.toArray( new ListItem[checkedItems.size()] );
	}
	
	public boolean removeItem(ListItem item)
	{
		// the item leaves its category too, so later collapses count the right rows
		if (item.getCategory() != null)
		{ return item.getCategory().removeItem(item); }
		// An item with no category is only searched for in the model; the result tells whether a
		// matching row was found and removed.
		return model.removeElement(item);
	}
	
	public ListItem getSelectedItem()
	{
		// Returns null when nothing is selected or when the selected row is a category.
		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0) return null;
		Object obj = model.get(selectedIndex);
		if (obj instanceof ListItem)
		{ return (ListItem)obj; }
		return null;
	}
	
	public ListItem[] getSelectedItems()
	{
		// In a list that contains any checkbox, "selected" means checked, regardless of the row
		// selection. Otherwise it is the single selected row, and when that row is a category the
		// array holds one null.
		if (hasCheckBoxItems())
		{
			return getCheckedItems();
		}
		else
		{
			if (getSelectedIndex() >= 0)
			{ return new ListItem[] { getSelectedItem() }; }
		}
		return new ListItem[0];
	}
	
	public ListCategory getSelectedCategory(boolean bReturnItemCategory)
	{
		// When bReturnItemCategory is true, a selected item row yields its owning category; when
		// false, only a selected category row is returned.
		int selectedIndex = getSelectedIndex();
		if (selectedIndex < 0) return null;
		Object obj = model.get(selectedIndex);
		if (obj instanceof ListItem)
		{ return bReturnItemCategory ? ((ListItem)obj).getCategory() : null; }
		else if (obj instanceof ListCategory)
		{ return (ListCategory)obj; }
		return null;
	}
	
	public ListCategory getSelectedCategory()
	{
		return getSelectedCategory(true);
	}
	
	public ListItem[] getAllItems()
	{
		// Gathers the items of all categories, expanded or not, in display order.
		ArrayList<ListItem> allItems = new ArrayList<ListItem>();
		for(ListCategory categorie : categories)
		{
			ListItem[] catItems = categorie.getItems();
			allItems.addAll( Arrays.asList(catItems) );
		}
		return allItems.toArray( new ListItem[allItems.size()] );
	}

	public boolean isSelectable(ListComponent obj, boolean bIncludeCategories)
	{
		// A category counts only when categories are included and it is expandable, which also
		// needs collapsing enabled; CF_SELECTABLE is not consulted here. A checkbox item always
		// counts, and a label counts only when label selection is enabled; the disabled flag is
		// not checked here.
		if (obj == null) return false;
		if (obj instanceof ListCategory && bIncludeCategories)
		{
			return ((ListCategory)obj).isExpandable();
		}
		else if (obj instanceof ListItem)
		{
			ListItem item = (ListItem)obj;
			return item.isCheckBox() || ( labelSelectionEnabled && item.isLabel() );
		}
		return false;
	}
	
	// by default include categories
	public boolean isSelectable(ListComponent obj)
	{
		return isSelectable(obj, true);
	}
	
	public void selectFirst(KeyEvent evt, boolean bIncludeCategories)
	{
		// If no row is selectable, the current index is kept. With no selection that index is -1,
		// so the method returns without consuming the event.
		int selectedIndex = getSelectedIndex();
		int newSelectedIndex = selectedIndex;
		
		for(int i=0; i<model.size(); i++)
		{
			Object obj = model.get(i);
			if ( isSelectable( (ListComponent)obj, bIncludeCategories ) )
			{
				newSelectedIndex = i;
				break;
			}
		}
		
		if (newSelectedIndex < 0)
		{
			return;
		}
		else
		{
			setSelectedIndex(newSelectedIndex);
			// Scrolls so the new row sits roughly mid-view when it lies beyond the first screen.
			// Example: with 8 visible rows and new index 20, this makes row 16 visible; with index
			// 5 it scrolls to the top.
			int numRows = super.getVisibleRowCount();
			if ( newSelectedIndex > numRows )
			{
				ensureIndexIsVisible(newSelectedIndex - (numRows/2));
			}
			else
			{
				ensureIndexIsVisible(0);
			}
		}
		
		if (evt != null) evt.consume();
	}

	public void selectFirst(KeyEvent evt)
	{
		selectFirst(evt, true);
	}
	
	public void selectFirst(boolean bIncludeCategory)
	{
		selectFirst(null, bIncludeCategory);
	}
	
	public void selectFirst()
	{
		// Unlike selectFirst(KeyEvent), which the Home key uses and which includes categories, the
		// no-argument form skips category rows.
		selectFirst(false);
	}
	
	public void selectLast(KeyEvent evt)
	{
		int selectedIndex = getSelectedIndex();
		int newSelectedIndex = selectedIndex;
		
		// Searches upward from the bottom for the last selectable row, always counting expandable
		// categories.
		for(int i=model.size()-1; i>=0; i--)
		{
			Object obj = model.get(i);
			if ( isSelectable( (ListComponent)obj ) )
			{
				newSelectedIndex = i;
				break;
			}
		}

		if (newSelectedIndex < 0)
		{
			return;
		}
		else
		{
			setSelectedIndex(newSelectedIndex);
			int numRows = super.getVisibleRowCount();
			// Example: with 30 rows and 8 visible rows, a new index of 10 leaves 20 rows below, so
			// row 14 is made visible. An index of 25 leaves 5 rows below, so the last row (29) is
			// shown.
			if ( (model.size() - newSelectedIndex) > numRows )
			{
				ensureIndexIsVisible(newSelectedIndex + (numRows/2));
			}
			else
			{
				ensureIndexIsVisible(model.size() - 1);
			}
		}

		if (evt != null) evt.consume();
	}

	public void selectLast()
	{
		selectLast(null);
	}
	
	public boolean selectPrevious(KeyEvent evt)
	{
		// Starts at the row above the selection and skips rows that aren't selectable. With no
		// selection the start is -2, so nothing happens. The event is consumed whether or not a
		// row was found, so JList's own arrow handling never runs.
		for(int index=getSelectedIndex()-1; index>=0; index--)
		{
			ListComponent listItem = (ListComponent)model.get(index);
			if ( isSelectable(listItem) )
			{
				setSelectedIndex(index);
				if (evt != null) evt.consume();
				return true;
			}
		}
		if (evt != null) evt.consume();
		return false;
	}
	
	public boolean selectPrevious()
	{
		return selectPrevious(null);
	}
	
	public boolean selectNext(KeyEvent evt)
	{
		// With no selection the search starts at row 0, which selects the first selectable row.
		for(int index=getSelectedIndex()+1; index<model.size(); index++)
		{
			ListComponent listItem = (ListComponent)model.get(index);
			if ( isSelectable(listItem) )
			{
				setSelectedIndex(index);
				if (evt != null) evt.consume();
				return true;
			}
		}
		if (evt != null) evt.consume();
		return false;
	}
	
	public boolean selectNext()
	{
		return selectNext(null);
	}
	
	protected void scrollToSelection()
	{
		ensureIndexIsVisible( getSelectedIndex() );
	}
	
	public boolean isValidIndex(int absIndex)
	{
		return (absIndex >= 0 && absIndex < model.size());
	}
    
    public void clearChecks()
    {
        // Clears checks in every category, including collapsed ones. It only repaints and fires no
        // listener.
        for (ListCategory category : categories)
        {
            for (int j=0; j<category.getSize(); j++)
            {
                ListItem item = category.getItem(j);
                if (item.isCheckBox())
                {
                    item.setChecked(false);
                }
            }
        }
        repaint();
    }
	
	public void clearSelection()
	{
		// Forgetting lastSelection means the next fireItemSelected treats any component as a
		// change.
		lastSelection = null;
		super.clearSelection();
	}
	
	public void clearSelections()
	{
        clearChecks();
        clearSelection();
	}
	
	public void clearItems()
	{
		// The selection is cleared before the model is emptied, so lastSelection never refers to a
		// removed row.
		clearSelection();
		model.clear();
		categories.clear();
	}
	
	public boolean hasCheckBoxItems()
	{
		// Scans every category, expanded or not, and returns on the first checkbox item found.
		for (ListCategory category : categories)
		{
			for (int j=0; j<category.getSize(); j++)
			{
				ListItem item = category.getItem(j);
				if (item.isCheckBox()) return true;
			}
		}
		return false;
	}
	
	protected void processMouseEvent(MouseEvent evt)
	{
        // locationToIndex returns the nearest row, so a point below the last row maps to that row;
        // it gives -1 only when the list is empty.
        int index = super.locationToIndex( evt.getPoint() );
        
        // JList selects on press, so a press on a disabled item is not passed on
        if (evt.getID() == MouseEvent.MOUSE_PRESSED && index >= 0 && model.get(index) instanceof ListItem
        		&& !((ListItem)model.get(index)).isEnabled())
        { return; }
        
        // process mouse click
		if (evt.getButton() == MouseEvent.BUTTON1 && evt.getID() == MouseEvent.MOUSE_CLICKED)
		{
			// get the list
			CLSCategorizedList list = (CLSCategorizedList)evt.getSource();

			// if click is outside the cell bounds then deselect and return
			if (index >= 0 && !getCellBounds(index, index).contains(evt.getPoint()))
			{
				// Clicks in the empty area below the last row land here after the bounds check.
				// The selection is cleared, listeners get a null selection, and the event is
				// consumed without reaching JList.
				clearSelection();
				fireItemSelected(null, -1);
                evt.consume();
				return;
			}
			else if (index < 0)
			{
				// An empty list has nothing to act on, so the click goes straight to JList.
				super.processMouseEvent(evt);
				return;
			}
			
			// make sure object is a list component
			Object obj = model.get(index);
			if (!(obj instanceof ListComponent))
			{ return; }
			ListComponent clickedObj = (ListComponent)obj;
			
			if (clickedObj instanceof ListItem)
			{
				// validate that item is not disabled, otherwise ignore
				ListItem item = (ListItem)clickedObj;
				// clicks on disabled items return before the superclass sees them, as presses do
				// above, so JList's own handling does not select them either
				if ( !item.isEnabled() )
				{ return; }
				
				// if checkbox item then change setting and force event
				if (item.isCheckBox())
				{
					// The check state is toggled before listeners are called, so itemClicked
					// already sees the new state.
					item.setChecked( !item.isChecked() );
					list.repaint( list.getCellBounds(index, index) );
				}
				
				// fire listener with item reference and index
				fireItemMouseEvent(item, index, evt);
				
				// if double-click and label then fire selection submission
				if ( evt.getClickCount() == 2 &&
					 item.isLabel() && isSelectable(item) &&
					 !hasCheckBoxItems() )
				{
					// A double-click on a selectable label submits the selection, but only in
					// lists without checkboxes, where checked items would be the selection.
					fireSelectionSubmission();
				}
				
				// make sure item selected
				if ( item.isSelected() || clickedObj != lastSelection )
				{
					// setSelectedIndex ignores the current index, so re-selecting the same row
					// fires no ListSelectionEvent, and fireItemSelected below still reports the
					// click.
					setSelectedIndex(index);
				}
				
				// fire listener with item reference and index
				fireItemSelected(clickedObj, index);
			}
			else if (clickedObj instanceof ListCategory)
			{
				// category clicked, so toggle expansion
				// note: isExpanded will still return true if category not expandable
				ListCategory category = (ListCategory)clickedObj;
                // Category clicks only toggle expansion; they fire no item callback directly. The
                // header row is then selected and scrolled into view, which lets the selection
                // handler report it.
                if (isCategoryCollapsingEnabled() && category.isExpandable())
                {
                    category.setExpanded( !category.isExpanded() );
                    int absIndex = getAbsoluteIndexOfCategory( indexOfCategory(category.getName()) );
                    setSelectedIndex(absIndex);
                    ensureIndexIsVisible(absIndex);
                }
			}
		}
		
		// Every event not returned from earlier, including presses on enabled rows, reaches JList,
		// which performs its own selection on press.
		super.processMouseEvent(evt);
	}
	
	public void addListListener(CategorizedListListener listener)
	{
		if (listListeners == null)
		{ listListeners = new ArrayList<CategorizedListListener>(); }
		// Duplicates are not checked, so a listener added twice is called twice per event.
		listListeners.add(listener);
	}
	
	public void removeListListener(CategorizedListListener listener)
	{
		if (listListeners != null)
		{ listListeners.remove(listener); }
	}
	
	protected void fireSelectionSubmission()
	{
		if (listListeners != null)
		{
			for(CategorizedListListener listListener : listListeners)
			{
				// Listeners are called in the order they were registered.
				listListener.processSelections();
			}
		}
	}
	
	protected void fireItemSelected(ListComponent item, int index)
	{
		// Moves the selected flag from the previous component to the new one before notifying.
		// Passing null only clears the old flag, but listeners are still told with index -1.
		if (eventsOnChangeOnly && lastSelection == item)
		{ return; }

		if (lastSelection != null)
		{ lastSelection.setSelected(false); }
		lastSelection = item;
		if (lastSelection != null)
		{ lastSelection.setSelected(true); }
			
		// fire listener with item reference and index
		if (listListeners != null)
		{
			for(CategorizedListListener listListener : listListeners)
			{
				listListener.itemSelected(this, item, index);
			}
		}
	}

	protected void fireItemMouseEvent(ListComponent item, int index, MouseEvent evt)
	{
		// fire listener with item reference and index
		if (listListeners != null)
		{
			for(CategorizedListListener listListener : listListeners)
			{
				// Sent for clicks on enabled items before the selection is updated, with the raw
				// mouse event so listeners can read the click count or modifiers.
				listListener.itemClicked(this, item, index, evt);
			}
		}
	}
	
    @Override
    public void setSelectedIndex(int index)
    {
        // Out-of-range indexes, including -1, and the current index are ignored, so this can
        // neither clear the selection nor fire an event for an unchanged row.
        if (index != getSelectedIndex() && isValidIndex(index))
        {
            super.setSelectedIndex(index);
        }
    }
	
	/**
	 * Every row in the model is either a ListItem or a ListCategory, and the handlers cast model
	 * elements to this type.
	 */
	public interface ListComponent
	{
		public boolean isSelected();
		public void setSelected(boolean selected);
	}

	public interface CategorizedListListener extends EventListener
	{
		public void itemSelected(CLSCategorizedList list, ListComponent item, int index);
		public void itemClicked(CLSCategorizedList list, ListComponent item, int index, MouseEvent evt);
		public void processSelections();
	}

	/**
	 * Empty implementations let a listener override only the callbacks it needs.
	 */
	public static class CategorizedListAdapter implements CategorizedListListener
	{
		public void itemSelected(CLSCategorizedList list, ListComponent item, int index) { }
		public void itemClicked(CLSCategorizedList list, ListComponent item, int index, MouseEvent evt) { }
		public void processSelections() { }
	}
	
	public enum ListItemType
	{
		CHECKBOX,
		LABEL
	}
	
	/**
	 * An inner class tied to its list. Its category field is set by ListCategory.addItem and
	 * cleared by ListCategory.removeItem, and the list uses it to route removals and to pick the
	 * indent.
	 */
	public class ListItem implements ListComponent
	{
		ListCategory category;
		ListItemType type;
		/**
		 * Holds IF_ bits and starts at 0, which is IF_NONE.
		 */
		int flags;
		String text;
		Object value;
        ImageIcon icon;
        String tooltip = null;
		
		public ListItem(ListItemType type, String text, Object value, ImageIcon icon)
		{
			this.type = type;
			setText(text);
			setValue(value);
            setIcon(icon);
		}
		
		public ListItem(ListItemType type, String text, Object value)
		{
			this(type, text, value, null);
		}
		
		public ListItem(ListItemType type, String text)
		{
			this(type, text, text, null);
		}
		
		public ListCategory getCategory()
		{
			return category;
		}
		
		public ListItemType getType()
		{
			return type;
		}

		public boolean isCheckBox()
		{
			return (type == ListItemType.CHECKBOX);
		}
		
		public boolean isLabel()
		{
			return (type == ListItemType.LABEL);
		}
		
		public String getText()
		{
			return text;
		}
        
        public void setText(String txt)
        {
            // A null text is stored as the empty string, so toString and the renderer always get a
            // string.
            text = txt==null ? "" : txt;
        }
		
		public String getToolTip()
		{
			return tooltip;
		}
		
		public void setToolTip(String tooltip)
		{
			this.tooltip = tooltip;
		}
		
		public Object getValue()
		{
			return value;
		}
		
		public Object setValue(Object newValue)
		{
			// Returns the previous value so callers can see what was replaced.
			Object oldValue = value;
			value = newValue;
			return oldValue;
		}
		
		public boolean hasFlag(int flag)
		{
			// True only when every bit of flag is set, so passing 0 always returns true.
			return (flags & flag) == flag;
		}
		
		public void setFlag(int flag)
		{
			flags |= flag;
		}
		
		public void clearFlag(int flag)
		{
			flags &= ~flag;
		}
		
		public boolean isEnabled()
		{
			return !hasFlag(IF_DISABLED);
		}
		
		public void setEnabled(boolean enabled)
		{
			if (enabled) clearFlag(IF_DISABLED);
			else setFlag(IF_DISABLED);
		}
		
		public boolean isSelected()
		{
			return hasFlag(IF_SELECTED);
		}

		public void setSelected(boolean selected)
		{
			if (selected)
			{ setFlag(IF_SELECTED); }
			else
			{ clearFlag(IF_SELECTED); }
		}
		
		public boolean isChecked()
		{
			// Labels report false even if the IF_CHECKED bit has been set by hand.
			return isCheckBox() && hasFlag(IF_CHECKED);
		}
		
		public void setChecked(boolean checked)
		{
			// Labels ignore this, so only checkbox items can gain IF_CHECKED through it.
			if (!isCheckBox()) return;
			if (checked)
			{ setFlag(IF_CHECKED); }
			else
			{ clearFlag(IF_CHECKED); }
		}
        
        public ImageIcon getIcon()
        {
            return icon;
        }

        public void setIcon(ImageIcon icon)
        {
            this.icon = icon;
        }
		
		public String toString()
		{
			return text;
		}
	}
	
	/**
	 * An inner class whose setExpanded, addItem and removeItem edit the outer list's model
	 * directly, keeping the rows in step with its items list.
	 */
	public class ListCategory implements ListComponent
	{
		String name = "";
		int flags = CF_NONE;
        boolean expandable = true;
		ArrayList<ListItem> items;
		
		public ListCategory(String name, int flags, boolean expandable)
		{
			this.name = name;
			this.flags = flags;
            this.expandable = expandable;
			items = new ArrayList<ListItem>();
		}
		
		public ListCategory(String name, int flags)
		{ this(name, flags, true); }
		
		public String getName()
		{
			return name;
		}
		
		public String getDisplayString()
		{
			// Tags nest in the order italics, underline, bold, with closers prepended. Example:
			// "Fonts" with CF_BOLD | CF_ITALICS gives "<html><i><b>Fonts</b></i></html>".
			String preText = "<html>";
			String postText = "</html>";
			if ( hasFlag(CF_ITALICS) )
			{
				preText += "<i>";
				postText = "</i>" + postText;
			}
			if ( hasFlag(CF_UNDERLINE) )
			{
				preText += "<u>";
				postText = "</u>" + postText;
			}
			if ( hasFlag(CF_BOLD) )
			{
				preText += "<b>";
				postText = "</b>" + postText;
			}
			return preText + name + postText;
		}
        
        public boolean isExpandable()
        {
            // A category is expandable only when both the list-level switch and its own setting
            // allow it.
            return isCategoryCollapsingEnabled() && expandable;
        }
        
        public void setExpandable(boolean bExpandable)
        {
            if (expandable != bExpandable)
            {
                expandable = bExpandable;
                // Repaints the outer list so the icon and opacity change at once; the model rows
                // are not touched.
                repaint();
            }
        }
		
		public boolean hasFlag(int flag)
		{
			return (flags & flag) == flag;
		}
		
		public void setFlag(int flag)
		{
			flags |= flag;
		}
		
		public void clearFlag(int flag)
		{
			flags &= ~flag;
		}
		
		public void setFlags(int flags)
		{
			this.flags = flags;
		}
		
		public void resetFlags()
		{
			setFlags(CF_NONE);
		}
        
        public boolean isExpanded()
        {
            // A non-expandable category always counts as expanded, so its items stay in the model
            // and are counted by getVisibleSize.
            return !expandable || !hasFlag(CF_COLLAPSED);
        }
        
        public void setExpanded(boolean expanded)
        {
            if (!isCategoryCollapsingEnabled()) return;
            boolean bPrevExpanded = isExpanded();
            if (bPrevExpanded == expanded) return;
            if (expanded)
            { clearFlag(CF_COLLAPSED); }
            else
            { setFlag(CF_COLLAPSED); }
            // The header row depends only on the categories before this one, so changing the flag
            // first does not affect it.
            int absIndex = getAbsoluteIndexOfCategory( CLSCategorizedList.this.indexOfCategory(this.getName()) );
            if (expanded)
            {
                // Item rows go in directly after the header in item order. Example: a header at
                // row 4 with 3 items puts them at rows 5, 6 and 7.
                for(int i=0; i<items.size(); i++)
                {
                    CLSCategorizedList.this.model.add(absIndex + 1 + i, items.get(i));
                }
                // scroll so the expanded items are visible
                if (items.size() > getVisibleRowCount())
                { CLSCategorizedList.this.ensureIndexIsVisible(absIndex + getVisibleRowCount() - 1); }
                else
                { CLSCategorizedList.this.ensureIndexIsVisible(absIndex + items.size()); }
            }
            else
            {
                if ( getSize() > 0 && ( absIndex + getSize() ) < CLSCategorizedList.this.model.size() )
                {
                    // removeRange is inclusive at both ends, so with the header at row 4 and 3
                    // items, rows 5 through 7 are removed.
                    CLSCategorizedList.this.model.removeRange( absIndex + 1, absIndex + getSize() );
                }
            }
        }
		
		public boolean isSelectable()
		{
			return hasFlag(CF_SELECTABLE);
		}
		
		public void setSelectable(boolean selectable)
		{
			if (selectable)
			{ setFlag(CF_SELECTABLE); }
			else
			{ clearFlag(CF_SELECTABLE); }
		}
		
		public boolean isSelected()
		{
			return hasFlag(CF_SELECTED);
		}

		public void setSelected(boolean selected)
		{
			if (selected)
			{ setFlag(CF_SELECTED); }
			else
			{ clearFlag(CF_SELECTED); }
		}
        
        public int getVisibleSize()
        {
            // Counts the header row plus its items when expanded. For example, an expanded
            // category with 3 items has size 4, and once collapsed it has size 1.
            return 1 + (isExpanded() ? getSize() : 0);
        }
		
		public int getSize()
		{
			return items.size();
		}
		
		public int size()
		{
			return items.size();
		}
		
		public boolean isEmpty()
		{
			return getSize() == 0;
		}
		
		public int indexOf(ListItem item)
		{
			return items.indexOf(item);
		}
		
		public ListItem[] getItems()
		{
			// Returns a new array, so changing it does not change the category.
			return items.toArray( new ListItem[items.size()] );
		}
		
		public ListItem getItem(int index)
		{
			// Returns null for an index outside 0 to size - 1.
			if (index >= 0 && index < items.size())
			{ return items.get(index); }
			return null;
		}
		
		public ListItem addItem(int index, ListItemType type, String text, Object value)
		{
			ListItem item = new ListItem(type, text, value);
			item.category = this;
            
            // add item to category list of items
			int insertionIndex = Math.min( Math.max(0, index), items.size() );
			// The item joins the category list even while the category is collapsed, so a later
			// expand shows it.
			items.add(insertionIndex, item);
            
            // add item to list model if displaying items
            if (isExpanded())
            {
                int absIndex = getAbsoluteIndexOfCategory( CLSCategorizedList.this.indexOfCategory(this.getName()) );
                // The model row is the header row plus 1 plus the item's position in the category.
                // Example: a header at row 4 with insertion index 1 puts the item at row 6.
                absIndex += insertionIndex + 1;
                if (absIndex > model.size())
                {
                    absIndex = model.size();    // this should never happen
                }
                model.add(absIndex, item);
            }
			
			return item;
		}
		
		public ListItem addItem(int index, ListItemType type, String text)
		{
			return addItem(index, type, text, text);
		}
		
		public ListItem addItem(ListItemType type, String text, Object value)
		{
			return addItem(items.size(), type, text, value);
		}
		
		public ListItem addItem(ListItemType type, String text)
		{
			return addItem(type, text, text);
		}

		public boolean removeItem(int index)
		{
			if ( index < 0 || index >= items.size() ) return false;
            
            // remove item from category's list of items
			ListItem item = items.remove(index);
			if ( item == null ) return false;
			item.category = null;
            
            // remove item from display model
            if (isExpanded())
            {
                // Collapsed categories have no item rows in the model, so there is nothing to
                // remove there.
                model.removeElement(item);
            }

			return true;
		}
		
		public boolean removeItem(ListItem item)
		{
			int index = items.indexOf(item);
			return index<0 ? false : removeItem(index);
		}

		public boolean equals(Object obj)
		{
			// Categories are equal exactly when their names are equal, matching the by-name
			// lookups in indexOfCategory and addCategory.
			if (obj != null && obj instanceof ListCategory)
			{ return this.getName().equals( ((ListCategory)obj).getName() ); }
			return false;
		}
		
		public int hashCode()
		{
			return getName().hashCode();
		}
		
		public String toString()
		{
			return getDisplayString();
		}
	}
    
	private class CategorizedListCellRenderer implements ListCellRenderer
	{
		/**
		 * A single JLabel and a single JCheckBox are reused for every cell, so each call must set
		 * every property it relies on, such as the icon, text, opacity and font, or values from
		 * the previous cell carry over.
		 */
		private JLabel label = new JLabel();
		private JCheckBox checkbox = new JCheckBox();
		
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean hasFocus)
		{
            JComponent c = null;
			int left = 0;
            int top  = 0;
			boolean bItemEnabled = true;
			
			if (value instanceof ListCategory)
			{
				ListCategory category = (ListCategory)value;
                if (category.isExpandable())
                {
                    if ( category.isExpanded() )
                    {
                        label.setIcon( collapseIcon );
                    }
                    else
                    {
                        label.setIcon( expandIcon );
                    }
                }
                else
                {
                    label.setIcon(null);
                }
                // Category rows get a 3-pixel top and 5-pixel left inset, while item rows below
                // get 2 and 12, so items appear indented under their header.
                top = 3;
				left = 5;
                if (category.isExpandable())
                { label.setOpaque(true); }
                else
                { label.setOpaque(false); }
				label.setText( category.getDisplayString() );
				label.setFont( list.getFont() );
				c = label;
				// Categories are drawn enabled whenever the list is, since only items have a
				// disabled flag.
				bItemEnabled = true;
			}
			
			else if (value instanceof ListItem)
			{
				ListItem item = (ListItem)value;
				top = 2;
				bItemEnabled = item.isEnabled();
				if (item.isCheckBox())
				{
					if (item.getCategory().isExpandable())
					{
						left = 12;
					}
					else
					{
						left = 12;
					}
					checkbox.setText( item.getText() );
					checkbox.setSelected( item.isChecked() );
					checkbox.setFont( list.getFont().deriveFont(Font.PLAIN) );
					c = checkbox;
				}
				else
				{
					left = 12;
					label.setOpaque(true);
					label.setText( item.getText() );
					label.setFont( list.getFont().deriveFont(Font.PLAIN) );
                    // The icon is always set, to null when the item has none, so an icon from a
                    // previously rendered row is not carried over.
                    if (item.getIcon() != null)
                    {
					   label.setIcon( item.getIcon() );
                    }
                    else
                    {
                        label.setIcon(null);
                    }
					c = label;
				}
			}
			
			if (c != null)
            {
                c.setBorder( BorderFactory.createEmptyBorder(top, left, 0, 0) );
				// A row is drawn disabled if either the whole list or the item itself is disabled.
				c.setEnabled( list.isEnabled() && bItemEnabled );
				// Selection colours are used only on opaque components. Non-expandable categories
				// make their label transparent, so they keep the list colours even when selected.
				if (c.isOpaque() && isSelected)
				{
					c.setForeground( getSelectionForeground() );
					c.setBackground( getSelectionBackground() );
				}
				else
				{
					c.setForeground( list.getForeground() );
					c.setBackground( list.getBackground() );
				}
            }
			
			return c;
		}
	}
	
	private class CategorizedListKeyHandler extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent evt)
		{
			int selectedIndex = getSelectedIndex();
			int key = evt.getKeyCode();
			
			switch(key)
			{
				case KeyEvent.VK_ENTER:		
					// submit selections if label selection is enabled or the list has items
					if ( labelSelectionEnabled || CLSCategorizedList.this.getAllItems().length > 0 )
					{
						fireSelectionSubmission();
					}
					break;
				
				case KeyEvent.VK_SPACE:
					// Space acts like a click on the selected row. It toggles a checkbox and
					// reports the item, or flips a category's expansion; disabled items are
					// ignored.
					if (selectedIndex < 0 || selectedIndex >= model.size()) return;
					Object selectedObj = model.get(selectedIndex);
					if (selectedObj instanceof ListItem)
					{
						ListItem item = (ListItem)selectedObj;
						if ( !item.isEnabled() )
						{ return; }
						if (item.isCheckBox())
						{
							item.setChecked( !item.isChecked() );
							CLSCategorizedList.this.repaint( CLSCategorizedList.this.getCellBounds(selectedIndex, selectedIndex) );
						}
						fireItemSelected(item, selectedIndex);
					}
					else if (selectedObj instanceof ListCategory)
					{
                        ListCategory category = (ListCategory)selectedObj;
                        if (category.isExpandable() && isCategoryCollapsingEnabled())
                        {
                            category.setExpanded( !category.isExpanded() );
                        }
					}
                    break;
					
				case KeyEvent.VK_UP:
					// selectPrevious and selectNext consume the event, so JList's own up/down
					// handling does not move the selection as well.
					selectPrevious(evt);
					break;
					
				case KeyEvent.VK_DOWN:
					selectNext(evt);
					break;

                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_LEFT:
                    // Left collapses an expanded category and Right expands a collapsed one. Item
                    // rows and other combinations are left alone, and the method returns without
                    // scrolling.
                    if (!isCategoryCollapsingEnabled()) return;
                    if (selectedIndex < 0 || selectedIndex >= model.size()) return;
					selectedObj = model.get(selectedIndex);
                    if ( selectedObj instanceof ListCategory && ((ListCategory)selectedObj).isExpandable() )
                    {
                        ListCategory category = (ListCategory)selectedObj;
                        if ( category.isExpanded() && key == KeyEvent.VK_LEFT )
                        {
                            category.setExpanded(false);
                        }
                        else if ( !category.isExpanded() && key == KeyEvent.VK_RIGHT )
                        {
                            category.setExpanded(true);
                        }
                    }
                    return;
				
				case KeyEvent.VK_HOME:
					// Home includes category rows, unlike the no-argument selectFirst.
					selectFirst(evt);
					return;

				case KeyEvent.VK_END:
					selectLast(evt);
					return;
			}
            // keep the selection in view
			CLSCategorizedList.this.ensureIndexIsVisible( CLSCategorizedList.this.getSelectedIndex() );
		}
	}
	
	private class CategorizedListSelectionHandler implements ListSelectionListener
	{
		@Override
		public void valueChanged(ListSelectionEvent evt)
		{
			// if adjusting and label selection enabled then wait until final selection
			if (evt.getValueIsAdjusting() && labelSelectionEnabled)
			{ return; }
			
			// get selected objects
			int[] indicies = new int[] { evt.getFirstIndex(), evt.getLastIndex() };
			// In single selection mode, the event's first and last indexes are the old and new
			// rows in ascending order; indexes outside the model map to null.
			ListComponent[] items = new ListComponent[] {
				isValidIndex(indicies[0]) ? (ListComponent)model.get( indicies[0] ) : null,
				isValidIndex(indicies[1]) ? (ListComponent)model.get( indicies[1] ) : null
			};
			
			// identify newly selected item
			int index;
			// Picks whichever end is not lastSelection. Example: with lastSelection at row 2 and a
			// new click on row 7, the range is 2 to 7, items[0] is lastSelection, so index becomes
			// 7.
			if ( items[0] == lastSelection )
			{ index = indicies[1]; }
			else if ( lastSelection == items[1] )
			{ index = indicies[0]; }
			else
			{ index = indicies[0]; }
			
			if (index < 0) return;
			
			// make sure selection is actually made
			int selectedIndex = ( (CLSCategorizedList)evt.getSource() ).getSelectedIndex();
			// Fires only if the chosen index is really selected now, so events for deselected rows
			// don't notify listeners.
			if (selectedIndex == index)
			{
				ListComponent lc = (ListComponent)model.get(index);
				fireItemSelected(lc, index);
			}
		}
	}
}
