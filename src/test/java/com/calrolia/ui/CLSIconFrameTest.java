/*
 * Checks that a CLSIconFrame subclass shows the icon it returns from getIcon and the title it was
 * given. Also checks that CLSMenuHeaderItem lays out a padded label on the west and an icon on the
 * east.
 */
package com.calrolia.ui;

import static com.calrolia.ui.SwingTestSupport.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.awt.BorderLayout;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

import org.junit.Test;

public class CLSIconFrameTest
{
	static final ImageIcon ICON = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));

	/** A caller's frame, as the library expects it to be subclassed. */
	static class AppFrame extends CLSIconFrame
	{
		AppFrame(String title)
		{
			super(title);
		}

		@Override
		public ImageIcon getIcon()
		{
			return ICON;
		}

		@Override
		protected void closeApplication()
		{
		}

		@Override
		public void showActiveDialog()
		{
		}
	}

	@Test
	public void frameCarriesTheApplicationIconAndTitle() throws Exception
	{
		AppFrame frame = onEdt(() -> new AppFrame("My App"));
		// assertSame: the frame's icon image is expected to be the very Image held by the icon,
		// not a copy.
		assertSame(ICON.getImage(), frame.getIconImage());
		assertEquals("My App", frame.getTitle());
		frame.dispose();
	}

	@Test
	public void menuHeaderShowsLabelAndIcon() throws Exception
	{
		CLSMenuHeaderItem header = onEdt(() -> new CLSMenuHeaderItem("Topic", ICON));
		BorderLayout layout = (BorderLayout) header.getLayout();
		// The label text carries one space before and three after, and setLabel below must keep
		// that padding.
		assertEquals(" Topic   ", ((JLabel) layout.getLayoutComponent(BorderLayout.WEST)).getText());
		assertSame(ICON, ((JLabel) layout.getLayoutComponent(BorderLayout.EAST)).getIcon());
		onEdt(() -> { header.setLabel("Other"); return null; });
		assertEquals(" Other   ", ((JLabel) layout.getLayoutComponent(BorderLayout.WEST)).getText());
	}
}
