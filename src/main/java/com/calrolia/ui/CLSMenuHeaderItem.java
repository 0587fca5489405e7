package com.calrolia.ui;

import java.awt.BorderLayout;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * A (visual) header item for a drop-down to indicate some topic. It contains a
 * left-aligned text field, an optional right-aligned icon, and fills the
 * horizontal space. It has a bottom border.
 */
@SuppressWarnings("serial")
public class CLSMenuHeaderItem extends JPanel
{
   public CLSMenuHeaderItem (String label)
   {
      this (label, null);
   }

   public CLSMenuHeaderItem (String label, Icon icon)
   {
      setLayout (new BorderLayout ());

      itemLabel = new JLabel ();
      add (itemLabel, BorderLayout.WEST);

      if (icon != null)
      {
         // iconLabel exists only when an icon is given, and stays null otherwise.
         iconLabel = new JLabel ();
         add (iconLabel, BorderLayout.EAST);
      }

      itemLabel.setHorizontalAlignment (SwingConstants.LEFT);
      setLabel (label);
      if (icon != null)
      {
         iconLabel.setIcon (icon);
      }

      // A 1 px line along the bottom edge only.
      setBorder (BorderFactory.createMatteBorder (0, 0, 1, 0, SystemColor.activeCaptionBorder));
   }

   public final void setLabel (String label)
   {
      // Pads with one leading and three trailing spaces. A null label is shown as the text "null".
      itemLabel.setText (" " + label + "   ");
   }

   private final JLabel itemLabel;
   private JLabel iconLabel = null;
}
