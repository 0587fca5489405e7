/*
 * An abstract JFrame whose subclasses supply the frame icon, the application-close action and the
 * active-dialog display. On Windows, the constructor makes the frame an undecorated, zero-sized,
 * non-resizable window that ignores the close button, and attaches the shared window listener. On
 * other systems, the constructor attaches no listener. The listener sends a close request to
 * closeApplication. Outside Windows, it also brings the window to front when it is iconified and
 * calls showActiveDialog when it is deiconified. getIcon is called from this constructor, so a
 * subclass answers it before its own fields are initialised.
 */
package com.calrolia.ui;

import com.calrolia.CLSOperatingSystem;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Create a basic application frame with an icon
 * 
 */
public abstract class CLSIconFrame extends JFrame
{
   /**
    * Create frame with title and invisible to taskbar
    * 
    * @param title
    */
   public CLSIconFrame(String title)
   {
      super();

      if (title != null)
         setTitle(title);
      if (CLSOperatingSystem.getOS().isWindows())
      {
         // The close button must not dispose the frame, so a close request only reaches the
         // application through windowClosing and closeApplication.
         setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
         setIgnoreRepaint(true);
         setUndecorated(true);
         setResizable(false);
         // A zero-sized, undecorated frame at the origin has no visible area.
         setBounds(0, 0, 0, 0);
         // Field initializers run right after super(), so windowListener and bHasListener are
         // already set when this call uses them.
         enableListener(true);
      }

      ImageIcon icon = getIcon();
      // A null icon leaves the platform's default frame icon in place.
      if (icon != null)
         setIconImage(icon.getImage());
   }

   public abstract ImageIcon getIcon();

   public void enableListener(boolean enabled)
   {
      // Enabling twice or disabling twice does nothing, so the listener is never registered more
      // than once and its callbacks never fire twice per event.
      if (enabled && bHasListener || !enabled && !bHasListener)
         return;

      if (enabled)
      {
         addWindowListener(windowListener);
      }
      else
      {
         removeWindowListener(windowListener);
      }

      bHasListener = enabled;
   }

   private boolean       bHasListener    = false;

   // Closing the frame closes the application; outside Windows, iconifying keeps the frame in front
   private final WindowListener windowListener = new WindowAdapter()
                                               {
                                                  @Override
                                                  public void windowActivated(WindowEvent evt)
                                                  {
                                                  }

                                                  @Override
                                                  public void windowIconified(WindowEvent evt)
                                                  {
                                                     // Outside Windows, minimising does not hide the
                                                     // frame: it is pushed back to the front.
                                                     if (!CLSOperatingSystem.getOS().isWindows())
                                                        evt.getWindow().toFront();
                                                  }

                                                  @Override
                                                  public void windowDeiconified(WindowEvent evt)
                                                  {
                                                     if (!CLSOperatingSystem.getOS().isWindows())
                                                        showActiveDialog();
                                                  }

                                                  @Override
                                                  public void windowClosing(WindowEvent evt)
                                                  {
                                                     // Because the constructor sets DO_NOTHING_ON_CLOSE
                                                     // on Windows, this callback decides alone what
                                                     // closing means there.
                                                     closeApplication();
                                                  }
                                               };

   /**
    * Called when the user asks to close the frame, while the listener is attached.
    */
   protected abstract void closeApplication();

   /**
    * Called when the frame is deiconified outside Windows, to bring back whatever dialog the
    * subclass considers active.
    */
   public abstract void showActiveDialog();
}
