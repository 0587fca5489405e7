/*
 * A JTree-based list that shows categories as top-level rows under a hidden root, with their items
 * as child rows, each drawn as a label or as a check box. Categories and their items live in
 * ListCategory objects kept in the categories list. Every add, remove or clear rebuilds the whole
 * tree model through refreshModel. That method wraps each category and item in a CLSListNode
 * holding it as user object, then re-expands categories flagged as expanded. Item state (enabled,
 * selected or checked, text styling, expanded) is a bit field in AbstractListItem, which the
 * renderer reads to draw the check box. A mouse click toggles the selected flag of enabled
 * check-box items. Results come back from these flags in a check-box list, or from the tree's
 * selected rows in a label list.
 */
package com.calrolia.ui;

import com.calrolia.util.CLSStringUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Unified list component that can handle all-purpose and multiple selection
 * types (none, single and multiple selections) and display types (as labels or
 * as checkboxes).
 */
@SuppressWarnings("serial")
public class CLSList extends JTree
{
   // Flag groups over common attributes
   private static final int  F_NONE      = 0x00;

   /**
    * Set on every newly created item or category; the mouse handler ignores clicks on items
    * without it.
    */
   private static final int  F_ENABLED    = 0x01 << 0;
   /**
    * Serves as the check state: the renderer, the click handler and getCheckedItems all read and
    * write this flag through isSelected and setSelected.
    */
   private static final int  F_SELECTED   = 0x01 << 1;
   private static final int  F_CHECKED   = 0x01 << 2;

   private static final int  F_UNDERLINE = 0x01 << 3;
   private static final int  F_BOLD      = 0x01 << 4;
   private static final int  F_ITALICS   = 0x01 << 5;
   
   /**
    * Set only on items built without a parent category, which is how ListCategory is built; it
    * forces such items to render as labels.
    */
   private static final int  F_CATEGORY  = 0x01 << 6;

   /**
    * Read by refreshModel to expand a category row after each rebuild; parentless items get it at
    * creation, so new categories start expanded.
    */
   private static final int  F_EXPANDED       = 0x01 << 7;

   /**
    * Define selection type (i.e. none, single and multiple). This attribute is
    * set in the constructor and cannot be changed after.
    */
   public static enum ListSelectionType
   {
      /**
       * Only MULTIPLE changes the tree: NONE and SINGLE both give single-row tree selection in the
       * constructor.
       */
      NONE
     ,SINGLE
     ,MULTIPLE
   };

   /**
    * Define the mode in which the list may be displayed (i.e. label mode or
    * checkbox mode). This attribute is set in the constructor and cannot be
    * changed after.
    */
   public static enum ListDisplayType
   {
      /**
       * In LABEL mode no item has a check box and getSelectedItems reads the tree selection;
       * CHECKBOX mode reads the checked flags instead.
       */
      LABEL
     ,CHECKBOX;
   }

   /**
    * Still null while JTree's constructor runs; getCellRenderer covers that window.
    */
   private ListCellRendererImpl renderer;

   /**
    * Defaults kept when the constructor receives null for the matching argument.
    */
   private      ListDisplayType  displayType        = ListDisplayType.CHECKBOX;
   private      ListSelectionType selectionType      = ListSelectionType.MULTIPLE;

   private      DefaultTreeSelectionModel selModel;

   /**
    * The order of this list is the order of category rows under the root, and refreshModel relies
    * on index i here matching root child i.
    */
   private List<ListCategory>   categories;
   
   /**
    * A list item is an element within the list which can be e.g. a category or
    * a generic user data.
    */
   public static interface ListItem
   {
      public boolean          isSelected();

      public void             setSelected(boolean bSelected);

      public boolean          isEnabled();

      public void             setEnabled(boolean bEnabled);

      public boolean          isCheckBox();

      public boolean          isLabel();

      public boolean          isCategory();

      /**
       * Returns the owning category, or null for a category itself and for an item removed from
       * its category.
       */
      public ListCategory     getCategory();

      public void             setCategory(ListCategory category);
   }

   /**
    * Internal class that represents a node within the {@link CLSList}.
    */
   public class CLSListNode extends DefaultMutableTreeNode
   {
      /**
       * Any mode other than DIG_IN_SELECTION stops setSelected and setEnabled from reaching child
       * nodes.
       */
      public static final int SINGLE_SELECTION = 0;
      /**
       * Used here only as a marker: in this mode, the node's public selection and enable setters
       * recurse into its children.
       */
      public static final int DIG_IN_SELECTION = DefaultTreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION;

      protected int           selectionMode;
      protected boolean       bSelected;
      protected boolean       bEnabled;

      public CLSListNode(Object userData, boolean bAllowsChildren, boolean bSelected)
      {
         super(userData, bAllowsChildren);
         // The non-propagating setters are used because the node has no children yet and its
         // selection mode is still the int default at this point.
         setEnabled(true, false);
         setSelected(bSelected, false);
         setSelectionMode(DIG_IN_SELECTION);
      }

      public int getSelectionMode()
      {
         return selectionMode;
      }

      public void setSelectionMode(int mode)
      {
         selectionMode = mode;
      }

      public boolean isSelected()
      {
         return bSelected;
      }

      public void setSelected(boolean bSelected)
      {
         setSelected(bSelected, true);
      }

      /**
       * Each CLSListNode child is updated through its public setter, so the change recurses down
       * every level whose nodes are in DIG_IN_SELECTION mode; for example, deselecting a category
       * node deselects all its item nodes. These node flags are separate from the ListItem flags.
       */
      protected void setSelected(boolean bSelected, boolean bUpdateChildren)
      {
         this.bSelected = bSelected;
         if (bUpdateChildren && selectionMode == DIG_IN_SELECTION && children != null)
         {
            for (Object child : children)
            {
               if (child instanceof CLSListNode)
                  ((CLSListNode) child).setSelected(bSelected);
            }
         }
      }

      public boolean isEnabled()
      {
         return bEnabled;
      }

      public void setEnabled(boolean bEnabled)
      {
         setEnabled(bEnabled, true);
      }

      protected void setEnabled(boolean bEnabled, boolean bUpdateChildren)
      {
         this.bEnabled = bEnabled;
         if (bUpdateChildren && selectionMode == DIG_IN_SELECTION && children != null)
         {
            for (Object child : children)
            {
               if (child instanceof CLSListNode)
                  ((CLSListNode) child).setEnabled(bEnabled);
            }
         }
      }

      /**
       * True only for nodes that allow children and actually have at least one, so an empty
       * category node does not count as a label here.
       */
      public boolean isLabel()
      {
         return allowsChildren && children != null && !children.isEmpty();
      }
   }

   /**
    * Default implementation of a generic list item which can attach a value,
    * text and/or an icon.
    */
   public class DefaultListItem extends AbstractListItem
   {
      ListCategory parent;

      String       text;
      Icon         icon;
      Object       value;

      public DefaultListItem(ListCategory parent, String text, Object value, Icon icon)
      {
         // An item without a parent becomes a category that starts enabled and expanded; an item
         // with a parent starts only enabled, neither selected nor styled.
         super(parent == null ? (F_CATEGORY | F_ENABLED | F_EXPANDED) : F_ENABLED);
         this.parent = parent;
         setText(text);
         if (value != null)
            setValue(value);
         if (icon != null)
            setIcon(icon);
      }

      public DefaultListItem(ListCategory parent, String text, Object value)
      {
         this(parent, text, value, null);
      }

      public DefaultListItem(ListCategory parent, String text)
      {
         this(parent, text, null, null);
      }

      public DefaultListItem(String text, Object value, Icon icon)
      {
         this(null, text, value, icon);
      }

      public DefaultListItem(String text, Object value)
      {
         this(null, text, value, null);
      }

      public DefaultListItem(String text, Icon icon)
      {
         this(null, text, null, icon);
      }

      public DefaultListItem(String text)
      {
         this(null, text, null, null);
      }

      @Override
      public ListCategory getCategory()
      {
         return parent;
      }
      
      @Override
      public void setCategory(ListCategory parent)
      {
         this.parent = parent;
      }

      public Object getValue()
      {
         return value;
      }

      /**
       * Returns the previous value so callers can swap values in one call.
       */
      public Object setValue(Object newValue)
      {
         final Object oldValue = value;
         value = newValue;
         return oldValue;
      }

      public Icon getIcon()
      {
         return icon;
      }

      public void setIcon(Icon icon)
      {
         this.icon = icon;
      }

      public String getText()
      {
         // Explicit text wins; otherwise the value's string is used. For example, an item built
         // with null text and value 42 shows "42", and one with neither shows nothing.
         if (text != null)
            return text;
         if (value != null)
            return value.toString();
         return null;
      }

      public void setText(String text)
      {
         this.text = text;
      }

      public boolean hasText()
      {
         // Tests only the explicit text, not the value fallback; an empty string counts as no
         // text.
         return text != null && text.length() > 0;
      }

      @Override
      public String toString()
      {
         // The tree shows an item's row text through this, because its node's text comes from the
         // user object's toString.
         return getText();
      }
   }

   /**
    * A list category organize multiple list items by hierarchy. A category may
    * also have a title and be set as expandable for visual purposes.
    */
   public class ListCategory extends DefaultListItem
   {
      String           title;
      boolean          bExpandable;
      /**
       * The order here is the row order of this category's items after each refreshModel.
       */
      List<ListItem>   children = new LinkedList<ListItem>();

      public ListCategory(String title, boolean bExpandable)
      {
         // The title serves as both text and value, and the null parent gives the category its
         // F_CATEGORY, F_ENABLED and F_EXPANDED flags.
         super(null, title, title, null);
         this.title = title;
         this.bExpandable = bExpandable;
      }

      public boolean isExpandable()
      {
         // refreshModel does not read this flag; row expansion follows isExpanded.
         return bExpandable;
      }

      public void setExpandable(boolean bExpandable)
      {
         if (bExpandable != isExpandable())
            this.bExpandable = bExpandable;
      }

      public boolean isExpanded()
      {
         return hasFlag(F_EXPANDED);
      }

      public void setExpanded(boolean bExpanded)
      {
         // Only the flag changes; the tree shows the new state on the next refreshModel.
         if (bExpanded != isExpanded())
            setFlag(F_EXPANDED, bExpanded);
      }

      public String getTitle()
      {
         return title;
      }

      public void setTitle(String title)
      {
         // Changes neither the item's text nor its value, and does not rebuild the tree; lookups
         // by title and equals use the new title at once.
         this.title = title;
      }

      /**
       * Get the <b>HTML formatted</b> title within a &lt;html&gt; tag
       *
       * @return
       */
      public String getDisplayString()
      {
         // Tags nest in a fixed order. For example, an italic, bold category titled A gives
         // "<html><i><b>A</b></i></html>".
         String preText = "<html>";
         String postText = "</html>";

         if (isTextItalics())
         {
            preText += "<i>";
            postText = "</i>" + postText;
         }
         if (isTextUnderlined())
         {
            preText += "<u>";
            postText = "</u>" + postText;
         }
         if (isTextBold())
         {
            preText += "<b>";
            postText = "</b>" + postText;
         }

         return preText + getTitle() + postText;
      }

      public int size()
      {
         return children.size();
      }

      public boolean isEmpty()
      {
         return size() == 0;
      }

      public int indexOf(ListItem item)
      {
         return children.indexOf(item);
      }

      public ListItem[] getItems()
      {
         // Returns a new array in row order; changing it does not change the category.
         return children.toArray(new ListItem[children.size()]);
      }

      public ListItem getItem(int index)
      {
         // An out-of-range index gives null rather than an exception.
         if (index < 0 || index >= children.size())
            return null;
         return children.get(index);
      }

      public ListItem addItem(int index, String text, Object value)
      {
         final ListItem item = new DefaultListItem(this, text, value);
         // The index is clamped. For example, with 3 items, index -5 inserts at 0 and index 99
         // appends at 3.
         final int insertionIndex = Math.min(Math.max(0, index), children.size());
         children.add(insertionIndex, item);
         // Every insertion rebuilds the whole tree, replacing all node objects with new ones.
         refreshModel();
         return item;
      }

      public ListItem addItem(int index, String text)
      {
         return addItem(index, text, null);
      }

      public ListItem addItem(String text, Object value)
      {
         return addItem(size(), text, value);
      }

      public ListItem addItem(String text)
      {
         return addItem(size(), text, null);
      }

      public boolean removeItem(int index)
      {
         if (index < 0 || index >= children.size())
            return false;

         final ListItem item = children.remove(index);
         if (item == null)
            return false;

         // The removed item is detached, so its getCategory returns null afterwards.
         item.setCategory(null);
         refreshModel();
         return true;
      }

      public boolean removeItem(ListItem item)
      {
         // indexOf uses equals, which compares titles for a ListCategory; for other items it uses
         // the inherited equals.
         final int index = children.indexOf(item);
         return index < 0 ? false : removeItem(index);
      }

      @Override
      public boolean equals(Object obj)
      {
         if (obj == null || !(obj instanceof ListCategory))
            return false;

         // Two categories with the same title are equal, whatever their items or flags.
         return CLSStringUtils.isStringEqual(getTitle(), ((ListCategory) obj).getTitle());
      }

      @Override
      public String toString()
      {
         return getDisplayString();
      }
   }

   /**
    * Abstract implementation of common methods for all list items.
    */
   public abstract class AbstractListItem implements ListItem
   {
      protected boolean bSelected;
      /**
       * Bit set of the F_ constants above; each getter and setter in this class reads or writes
       * one bit.
       */
      protected int     flags;

      protected AbstractListItem(int flags)
      {
         this.flags = flags;
      }

      @Override
      public boolean isSelected()
      {
         return hasFlag(F_SELECTED);
      }

      @Override
      public void setSelected(boolean bSelected)
      {
         setFlag(F_SELECTED, bSelected);
      }

      @Override
      public boolean isEnabled()
      {
         return hasFlag(F_ENABLED);
      }

      @Override
      public void setEnabled(boolean bEnabled)
      {
         setFlag(F_ENABLED, bEnabled);
      }

      @Override
      public boolean isCategory()
      {
         return hasFlag(F_CATEGORY);
      }

      @Override
      public boolean isCheckBox()
      {
         // True only for non-category items in a CHECKBOX list; isLabel below always returns the
         // opposite.
         return !isCategory() && CLSList.this.isCheckBoxList();
      }

      @Override
      public boolean isLabel()
      {
         return isCategory() || !CLSList.this.isCheckBoxList();
      }
      
      public boolean isTextBold()
      {
         return hasFlag(F_BOLD);
      }

      public void setTextBold(boolean bBold)
      {
         setFlag(F_BOLD, bBold);
      }

      public boolean isTextItalics()
      {
         return hasFlag(F_ITALICS);
      }

      public void setTextItalics(boolean bItalics)
      {
         setFlag(F_ITALICS, bItalics);
      }

      public boolean isTextUnderlined()
      {
         return hasFlag(F_UNDERLINE);
      }

      public void setTextUnderlined(boolean bUnderlined)
      {
         setFlag(F_UNDERLINE, bUnderlined);
      }

      protected boolean hasFlag(int flag)
      {
         // All bits of the argument must be set; for the single-bit constants, this is a plain bit
         // test.
         return (flags & flag) == flag;
      }

      protected void setFlag(int flag, boolean value)
      {
         if (value)
         {
            flags |= flag;
         }
         else
         {
            // Clears only the given bits and leaves the others as they were.
            flags &= ~flag;
         }
      }

      protected void setFlag(int flag)
      {
         setFlag(flag, true);
      }

      protected void clearFlag(int flag)
      {
         setFlag(flag, false);
      }
   }

   @SuppressWarnings("unused")
   public class ListCellRendererImpl extends JPanel implements TreeCellRenderer
   {
      /**
       * Look-and-feel tree colours read once at construction; any of them may be null if the
       * look-and-feel does not define it.
       */
      Color selectionBorderColor, selectionForeground, selectionBackground, textForeground, textBackground;

      private JCheckBox            check = new JCheckBox();
      private TreeCellLabel        label = new TreeCellLabel();

      private TreeCellRenderer     defaultRenderer;

      public ListCellRendererImpl()
      {
         // CLSList.renderer is still null while this constructor runs, so this captures the
         // renderer the tree had before, used for nodes that are not CLSListNode.
         defaultRenderer = getCellRenderer();

         Font fontValue;
         if ((fontValue = UIManager.getFont("Tree.font")) != null)
         {
            check.setFont(fontValue);
            label.setFont(fontValue);
         }
         Boolean focusPainted = (Boolean) UIManager.get("Tree.drawsFocusBorderAroundIcon");
         // The check box paints focus only when the look-and-feel defines that key as true.
         check.setFocusPainted((focusPainted != null && focusPainted.booleanValue()));

         selectionBorderColor = UIManager.getColor("Tree.selectionBorderColor");
         selectionForeground = UIManager.getColor("Tree.selectionForeground");
         selectionBackground = UIManager.getColor("Tree.selectionBackground");
         textForeground = UIManager.getColor("Tree.textForeground");
         textBackground = UIManager.getColor("Tree.textBackground");

         // With no layout manager, doLayout below places the check box and label itself.
         setLayout(null);
         add(check);
         add(label);
         if (textBackground != null)
            label.setBackground(textBackground);
         if (textForeground != null)
            label.setForeground(textForeground);
      }

      @Override
      public Component getTreeCellRendererComponent(JTree tree, Object value, boolean bSelected, boolean bExpanded, boolean bIsLeaf, int row, boolean bHasFocus)
      {
         if (value instanceof CLSListNode)
         {
            final CLSListNode cbn = (CLSListNode) value;
            // The cell shows as disabled when either the node or the whole tree is disabled.
            setEnabled(cbn.isEnabled() && tree.isEnabled());

            // For a CLSListNode the text comes from its user object's toString: an item's text or
            // a category's HTML title.
            label.setText(tree.convertValueToText(value, bSelected, bExpanded, bIsLeaf, row, bHasFocus));
            // A check box, checked as its item is, shows only for check-box items.
            final Object data = cbn.getUserObject();
            check.setVisible(data instanceof ListItem && ((ListItem) data).isCheckBox());
            check.setSelected(check.isVisible() && ((ListItem) data).isSelected());
            label.bHasFocus = bHasFocus;
            // The label is highlighted when the node's own flag or the tree selection marks it.
            label.bSelected = cbn.isSelected() || bSelected;

            // Leaf rows are items; category rows get the open or closed folder icon according to
            // their expansion.
            if (bIsLeaf)
            {
               label.setIcon(UIManager.getIcon("Tree.leafIcon"));
            }
            else if (bExpanded)
            {
               label.setIcon(UIManager.getIcon("Tree.openIcon"));
            }
            else
            {
               label.setIcon(UIManager.getIcon("Tree.closedIcon"));
            }

            return this;
         }
         else
         {
            // Non-CLSListNode values are drawn by the renderer captured in the constructor.
            return defaultRenderer.getTreeCellRendererComponent(tree, value, bSelected, bExpanded, bIsLeaf, row, bHasFocus);
         }
      }

      public class TreeCellLabel extends JLabel
      {
         boolean bSelected;
         boolean bHasFocus;

         @SuppressWarnings("deprecation")
         @Override
         public void setBackground(Color color)
         {
            // A look-and-feel colour arriving as ColorUIResource becomes null, so the label takes
            // its parent's background instead.
            if (color instanceof ColorUIResource)
               color = null;
            super.setBackground(color);
         }

         @Override
         public void paint(Graphics g)
         {
            String str;
            if ((str = getText()) != null)
            {
               if (0 <= str.length())
               {
                  if (bSelected)
                  {
                     g.setColor(selectionBackground);
                  }
                  else
                  {
                     g.setColor(textBackground);
                  }
                  final Dimension      size      = getPreferredSize();
                  int           imageOffset = 0;
                  final Icon            currentI  = getIcon();
                  if (currentI != null)
                  {
                     // The fill starts after the icon. For example, a 16-pixel icon with a gap of
                     // 4 gives an offset of 16 + 3 = 19, leaving the icon area unpainted.
                     imageOffset = currentI.getIconWidth() + Math.max(0, getIconTextGap() - 1);
                  }
                  // Paints the selection or text background behind the text only.
                  g.fillRect(imageOffset, 0, size.width - 1 - imageOffset, size.height);
                  if (bHasFocus)
                  {
                     g.setColor(selectionBorderColor);
                     // The focus border is drawn one pixel inside the fill's height so its bottom
                     // edge stays visible.
                     g.drawRect(imageOffset, 0, size.width - 1 - imageOffset, size.height - 1);
                  }
               }
            }
            // Drawn last, so the icon and text appear over the background fill.
            super.paint(g);
         }

         @Override
         public Dimension getPreferredSize()
         {
            final Dimension prefSize = super.getPreferredSize();
            // Adds three pixels of width as room for the fill and focus border drawn in paint.
            return (prefSize != null) ? new Dimension(prefSize.width + 3, prefSize.height) : null;
         }
      }

      @Override
      public Dimension getPreferredSize()
      {
         // A hidden check box adds no width, and the height is the taller of the two parts.
         final Dimension             d_check       = check.isVisible() ? check.getPreferredSize() : new Dimension();
         final Dimension             d_label       = label.getPreferredSize();
         return new Dimension(d_check.width + d_label.width, (d_check.height < d_label.height) ? d_label.height : d_check.height);
      }

      @Override
      public void doLayout()
      {
         final Dimension psCheck = check.isVisible() ? check.getPreferredSize() : new Dimension();
         final Dimension psLabel = label.getPreferredSize();

         int yCheck = 0;
         int yLabel = 0;

         if (psCheck.height < psLabel.height)
         {
            // The shorter part is centred vertically. For example, with a 20-pixel check box and a
            // 16-pixel label, the label sits at y = 2.
            yCheck = (psLabel.height - psCheck.height) / 2;
         }
         else
         {
            yLabel = (psCheck.height - psLabel.height) / 2;
         }

         check.setBounds(0, yCheck, psCheck.width, psCheck.height);
         // The label starts right after the check box, or at x = 0 when the check box is hidden.
         label.setBounds(psCheck.width, yLabel, psLabel.width, psLabel.height);
      }

      @SuppressWarnings("deprecation")
      @Override
      public void setBackground(Color color)
      {
         if (color instanceof ColorUIResource)
            color = null;
         // Same ColorUIResource rule as the label, for the whole cell panel.
         super.setBackground(color);
      }
   }

   /**
    * Create an empty list component
    *
    * @param displayType
    *           display type (label, checkbox)
    * @param selectionType
    *           selection type (none, single, multiple)
    */
   public CLSList(ListDisplayType displayType, ListSelectionType selectionType)
   {
      // Set modes
      if (displayType != null)
         this.displayType = displayType;
      if (selectionType != null)
         this.selectionType = selectionType;

      // This must exist before refreshModel below, which iterates it.
      categories = new LinkedList<ListCategory>();

      // Set selection model
      selModel = new DefaultTreeSelectionModel();
      setSelectionModel(selModel);
      // Only MULTIPLE allows several rows to be selected at once.
      selModel.setSelectionMode(isMultiSelectionEnabled() ? TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION : TreeSelectionModel.SINGLE_TREE_SELECTION);

      // Set renderer
      renderer = new ListCellRendererImpl();
      setCellRenderer(renderer);

      // The root only holds the categories.
      setRootVisible(false);
      // The root is hidden, so handles let top-level category rows expand and collapse.
      setShowsRootHandles(true);
      // Replaces the sample model JTree installs by default with an empty hidden root.
      refreshModel();

      // A click on a check-box item toggles its check, as CLSCategorizedList does.
      addMouseListener(new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent evt)
         {
            // Null when the click misses every row, and the click is then ignored.
            final TreePath path = getPathForLocation(evt.getX(), evt.getY());
            // The cast holds because every node in the model is built by refreshModel as a
            // CLSListNode.
            final Object data = (path == null) ? null : ((CLSListNode) path.getLastPathComponent()).getUserObject();
            // Categories, disabled items and label-list items are never toggled.
            if (data instanceof ListItem && ((ListItem) data).isCheckBox() && ((ListItem) data).isEnabled())
            {
               ((ListItem) data).setSelected(!((ListItem) data).isSelected());
               // The flag changes without any model event, so a repaint is needed to show the new
               // check state.
               repaint();
            }
         }
      });
   }

   /**
    * Rebuilds the tree from the categories and their items: a hidden root, one node per category
    * and one per item, each holding its ListItem. Expanded categories show their items.
    */
   private void refreshModel()
   {
      // The root holds no item; it carries only the category nodes.
      final CLSListNode root = new CLSListNode(null, true, false);
      for (ListCategory category : categories)
      {
         final CLSListNode categoryNode = new CLSListNode(category, true, false);
         // The category node has no children yet, so this sets only its own enabled state; each
         // item node is set on its own below.
         categoryNode.setEnabled(category.isEnabled());
         for (ListItem item : category.getItems())
         {
            // Item nodes do not allow children, so they always render as leaves.
            final CLSListNode itemNode = new CLSListNode(item, false, false);
            itemNode.setEnabled(item.isEnabled());
            categoryNode.add(itemNode);
         }
         root.add(categoryNode);
      }
      // A fresh model discards the previous expansion state, which is why the loop below restores
      // it.
      setModel(new DefaultTreeModel(root));
      for (int i = 0; i < categories.size(); i++)
      {
         if (categories.get(i).isExpanded())
            expandPath(new TreePath(((CLSListNode) root.getChildAt(i)).getPath()));
      }
   }

   /**
    * Get the display type
    *
    * @return
    */
   public ListDisplayType getDisplayType()
   {
      return displayType;
   }

   /**
    * Is this a component with check boxes?
    *
    * @return
    */
   public boolean isCheckBoxList()
   {
      return getDisplayType() == ListDisplayType.CHECKBOX;
   }

   /**
    * Get the selection type
    *
    * @return
    */
   public ListSelectionType getSelectionType()
   {
      return selectionType;
   }

   /**
    * Is selection of multiple items enabled?
    *
    * @return
    */
   public boolean isMultiSelectionEnabled()
   {
      return getSelectionType() == ListSelectionType.MULTIPLE;
   }

   /**
    * Until the list's own renderer exists, as while JTree's constructor installs its UI, this is
    * the default one.
    */
   @Override
   public TreeCellRenderer getCellRenderer()
   {
      return renderer != null ? renderer : super.getCellRenderer();
   }

   /**
    * Reset the list by clearing its items
    */
   public synchronized void reset()
   {
      clearItems();
   }
   
   public void clearItems()
   {
      categories.clear();
      // Rebuilds the tree with only the hidden root.
      refreshModel();
   }

   /**
    * Search in the list whether there is a category by the specified title
    *
    * @param name
    * @return
    */
   public int indexOfCategory(String name)
   {
      for (int i = 0; i < categories.size(); i++)
      {
         // A linear scan that returns the first category whose title equals the name, or -1 when
         // none matches.
         if (categories.get(i).getTitle().equals(name))
            return i;
      }

      return -1;
   }

   /**
    * Get category by title
    *
    * @param name
    * @return
    */
   public ListCategory getCategory(String name)
   {
      int index = indexOfCategory(name);
      return index < 0 ? null : categories.get(index);
   }

   /**
    * Add a category at the specified index, or update the existing category
    * with the same title
    *
    * @param index
    * @param name
    * @param bExpandable
    * @return
    */
   public ListCategory addCategory(int index, String name, boolean bExpandable)
   {
      final ListCategory existingCategory = getCategory(name);
      // A duplicate title returns the existing category with only its expandable flag updated. The
      // index is ignored and the tree is not rebuilt; for example, adding "Mail" twice yields one
      // category.
      if (existingCategory != null)
      {
         existingCategory.setExpandable(bExpandable);
         return existingCategory;
      }

      // A negative index inserts first; an index past the end appends.
      final int insertionIndex = Math.min(Math.max(0, index), categories.size());
      final ListCategory category = new ListCategory(name, bExpandable);
      categories.add(insertionIndex, category);
      refreshModel();
      return category;
   }

   /**
    * Add the specified name to the list
    *
    * @param name
    * @return
    */
   public ListCategory addCategory(String name, boolean bExpandable)
   {
      // Appends after the last category, unless a category with that name already exists.
      return addCategory(categories.size(), name, bExpandable);
   }

   /**
    * Get the list of checked items for a list in which items are check boxes
    *
    * @return
    */
   public ListItem[] getCheckedItems()
   {
      final ArrayList<ListItem> checkedItems = new ArrayList<ListItem>();

      for (int i = 0; i < categories.size(); i++)
      {
         final ListItem[] catItems = categories.get(i).getItems();
         for (int j = 0; j < catItems.length; j++)
         {
            // isCheckBox is false for categories and for every item in a label list, so a label
            // list gets an empty array.
            if (catItems[j].isCheckBox() && catItems[j].isSelected())
               checkedItems.add(catItems[j]);
         }
      }

      return checkedItems.toArray(new ListItem[checkedItems.size()]);
   }

   /**
    * Get selected item for a list in which items are only labels
    *
    * @return
    */
   public ListItem getSelectedItem()
   {
      // Returns the item of the first selected path, or null when nothing is selected.
      final TreePath selPath = getSelectionPath();
      if (selPath == null)
         return null;
      return itemOf(selPath);
   }

   /**
    * The item shown at the end of the path, or null when it holds none
    */
   private ListItem itemOf(TreePath path)
   {
      // The node's user object is the ListItem; the hidden root holds null, which yields null.
      Object last = path.getLastPathComponent();
      // Tree nodes hold their item as user object.
      if (last instanceof CLSListNode)
         last = ((CLSListNode) last).getUserObject();
      // Returns null unless the node holds a ListItem.
      if (last == null || !(last instanceof ListItem))
         return null;
      return (ListItem) last;
   }

   /**
    * Get the list of selected items
    *
    * @return
    */
   public ListItem[] getSelectedItems()
   {
      // A check-box list ignores the tree selection. A label list returns the item of every
      // selected row, categories included, in row order.
      if (isCheckBoxList())
      {
         return getCheckedItems();
      }
      final ArrayList<ListItem> selectedItems = new ArrayList<ListItem>();
      final int[] rows = getSelectionRows();
      if (rows != null)
      {
         // Selection rows come in selection-model order; sorting gives display order, as the
         // method promises.
         Arrays.sort(rows);
         for (int row : rows)
         {
            // Rows from getSelectionRows are visible, so each has a path; nodes holding no item
            // are skipped.
            final ListItem item = itemOf(getPathForRow(row));
            if (item != null)
               selectedItems.add(item);
         }
      }
      return selectedItems.toArray(new ListItem[selectedItems.size()]);
   }
}
