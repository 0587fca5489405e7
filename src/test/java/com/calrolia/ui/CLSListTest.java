/*
 * Tests CLSList, a tree-backed list whose first level holds categories and whose next level holds
 * their items, in checkbox and label modes with single and multiple selection. rows reads the
 * visible rows through their tree paths. clickRow turns a row index into a real mouse click 8
 * pixels in from the row's left edge at half its height.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.click;
import static com.calrolia.ui.SwingTestSupport.onEdt;
import static com.calrolia.ui.SwingTestSupport.robot;
import static com.calrolia.ui.SwingTestSupport.show;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JFrame;

import org.junit.Test;

public class CLSListTest
{
	static List<String> rows(CLSList list)
	{
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getRowCount(); i++)
			rows.add(list.getPathForRow(i).getLastPathComponent().toString());
		return rows;
	}

	static void clickRow(CLSList list, int row) throws Exception
	{
		Rectangle bounds = onEdt(() -> list.getRowBounds(row));
		click(list, bounds.x + 8, bounds.y + bounds.height / 2);
	}

	@Test
	public void checkBoxListShowsItemsUnderCategoriesAndTogglesOnClick() throws Exception
	{
		CLSList list = onEdt(() -> new CLSList(CLSList.ListDisplayType.CHECKBOX, CLSList.ListSelectionType.MULTIPLE));
		CLSList.ListItem a2 = onEdt(() -> {
			CLSList.ListCategory a = list.addCategory("A", true);
			a.addItem("a1");
			return a.addItem("a2");
		});
		JFrame frame = show(list);
		try
		{
			List<String> rows = onEdt(() -> rows(list));
			assertEquals(3, rows.size());
			assertTrue(rows.get(0), rows.get(0).contains("A"));
			assertEquals("[a1, a2]", rows.subList(1, 3).toString());
			assertEquals(0, onEdt(() -> list.getCheckedItems()).length);
			// Clicking the row both checks a2 and selects it.
			clickRow(list, 2);
			assertEquals(a2, onEdt(() -> list.getCheckedItems())[0]);
			assertEquals(1, onEdt(() -> list.getSelectedItems()).length);
			// reset removes categories and items alike, leaving no rows.
			onEdt(() -> { list.reset(); return null; });
			assertEquals(0, (int) onEdt(() -> list.getRowCount()));
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void labelListReturnsTheClickedItem() throws Exception
	{
		CLSList list = onEdt(() -> new CLSList(CLSList.ListDisplayType.LABEL, CLSList.ListSelectionType.SINGLE));
		CLSList.ListItem b2 = onEdt(() -> {
			CLSList.ListCategory b = list.addCategory("B", false);
			b.addItem("b1");
			return b.addItem("b2");
		});
		JFrame frame = show(list);
		try
		{
			clickRow(list, 2);
			assertEquals(b2, onEdt(() -> list.getSelectedItem()));
			assertEquals(b2, onEdt(() -> list.getSelectedItems())[0]);
			// A label list reports no checked items, even after a click.
			assertEquals(0, onEdt(() -> list.getCheckedItems()).length);
		}
		finally
		{
			frame.dispose();
		}
	}

	@Test
	public void multipleLabelListReturnsEverySelectedItem() throws Exception
	{
		CLSList list = onEdt(() -> new CLSList(CLSList.ListDisplayType.LABEL, CLSList.ListSelectionType.MULTIPLE));
		CLSList.ListItem[] days = onEdt(() -> {
			CLSList.ListCategory d = list.addCategory("Days", false);
			return new CLSList.ListItem[] { d.addItem("Mon"), d.addItem("Tue"), d.addItem("Wed") };
		});
		JFrame frame = show(list);
		try
		{
			// Wed is clicked first and Mon is added with Control held, yet the expected order is
			// Mon then Wed, so items come back in row order rather than click order.
			clickRow(list, 3);
			robot.keyPress(KeyEvent.VK_CONTROL);
			clickRow(list, 1);
			robot.keyRelease(KeyEvent.VK_CONTROL);
			assertEquals(Arrays.asList(days[0], days[2]), Arrays.asList(onEdt(() -> list.getSelectedItems())));
		}
		finally
		{
			frame.dispose();
		}
	}
}
