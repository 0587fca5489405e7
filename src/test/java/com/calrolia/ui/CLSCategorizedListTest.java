/*
 * Drives CLSCategorizedList, whose model is a flat run of category rows each followed by its
 * items, through adding, checking, collapsing, removing and clicking, using real key and mouse
 * input on a shown frame. Every model or component change goes through onEdt. rows renders the
 * model as category names and item texts, so the expected strings read from top to bottom.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.click;
import static com.calrolia.ui.SwingTestSupport.onEdt;
import static com.calrolia.ui.SwingTestSupport.show;
import static com.calrolia.ui.SwingTestSupport.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calrolia.ui.CLSCategorizedList.ListItemType;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class CLSCategorizedListTest
{
	static String rows(CLSCategorizedList list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getModel().getSize(); i++)
		{
			Object row = list.getModel().getElementAt(i);
			rows.add(row instanceof CLSCategorizedList.ListCategory ? ((CLSCategorizedList.ListCategory) row).getName() : ((CLSCategorizedList.ListItem) row).getText());
		}
		return rows.toString();
	}

	@Test
	public void categoriesChecksAndKeyboard() throws Exception
	{
		CLSCategorizedList list = onEdt(() -> new CLSCategorizedList());
		// The lambda returns an array because onEdt yields a single value, and only a1 is needed
		// later.
		CLSCategorizedList.ListItem[] items = onEdt(() -> {
			list.addCategory("A", true);
			CLSCategorizedList.ListItem a1 = list.addItem(ListItemType.CHECKBOX, "a1");
			list.addItem(ListItemType.CHECKBOX, "a2");
			list.addCategory("B", true);
			list.addItem(ListItemType.LABEL, "b1");
			return new CLSCategorizedList.ListItem[] { a1 };
		});
		assertEquals("[A, a1, a2, B, b1]", rows(list));
		JFrame frame = show(list);
		try
		{
			onEdt(() -> { list.setSelectedIndex(1); return null; });
			// Space on the selected checkbox row checks a1, making it the only checked item.
			type(KeyEvent.VK_SPACE);
			assertArrayEquals(items, onEdt(() -> list.getCheckedItems()));
			onEdt(() -> { list.setSelectedIndex(0); return null; });
			// Left on a category row collapses it and removes its items from the model; right
			// expands it again.
			type(KeyEvent.VK_LEFT);
			assertEquals("[A, B, b1]", rows(list));
			type(KeyEvent.VK_RIGHT);
			assertEquals("[A, a1, a2, B, b1]", rows(list));
			Rectangle a2 = onEdt(() -> list.getCellBounds(2, 2));
			// A click 15 pixels into a2's row is expected to toggle its check, bringing the count
			// to two.
			click(list, a2.x + 15, a2.y + a2.height / 2);
			assertEquals(2, onEdt(() -> list.getCheckedItems()).length);
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void removedItemLeavesItsCategory() throws Exception
	{
		CLSCategorizedList list = onEdt(() -> new CLSCategorizedList());
		onEdt(() -> {
			CLSCategorizedList.ListCategory a = list.addCategory("A", true);
			CLSCategorizedList.ListItem a1 = list.addItem(ListItemType.LABEL, "a1");
			list.addItem(ListItemType.LABEL, "a2");
			list.addCategory("B", true);
			list.addItem(ListItemType.LABEL, "b1");
			assertTrue(list.removeItem(a1));
			a.setExpanded(false);
			return null;
		});
		// Removing a1 leaves its category in place, and collapsing A then hides a2.
		assertEquals("[A, B, b1]", rows(list));
		// Adding the collapsed category again updates it and keeps it collapsed.
		onEdt(() -> { list.addCategory("A", true).setExpanded(true); return null; });
		// Only a2 comes back, because a1 was removed earlier.
		assertEquals("[A, a2, B, b1]", rows(list));
	}

	@Test
	public void pressOnDisabledItemDoesNotSelectIt() throws Exception
	{
		CLSCategorizedList list = onEdt(() -> new CLSCategorizedList());
		List<Integer> selected = new ArrayList<Integer>();
		onEdt(() -> {
			list.addCategory("A", true);
			list.addItem(ListItemType.LABEL, "a1").setEnabled(false);
			// The adapter records every index reported as selected, so the test can check that the
			// disabled row was never reported.
			list.addListListener(new CLSCategorizedList.CategorizedListAdapter()
			{
				@Override
				public void itemSelected(CLSCategorizedList l, CLSCategorizedList.ListComponent item, int index)
				{
					selected.add(index);
				}
			});
			return null;
		});
		JFrame frame = show(list);
		try
		{
			Rectangle a1 = onEdt(() -> list.getCellBounds(1, 1));
			click(list, a1.x + 20, a1.y + a1.height / 2);
			assertTrue(onEdt(() -> list.getSelectedIndex()) != 1);
			assertTrue(selected.toString(), !selected.contains(1));
		}
		finally
		{
			frame.dispose();
		}
	}
}
