package com.calrolia.ui;

import com.calrolia.util.CLSStringUtils;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Implementation of {@link javax.swing.Action} that intercepts key events
 *
 * @see javax.swing.Action
 */
@SuppressWarnings("serial")
public class CLSKeyBinding extends AbstractAction
{
   private final KeyStroke   ks;
   private final String      name;
   private Runnable          actionJob;
   private Action            actionDelegate;

   /**
    * Construct a key binding using a reference to a {@link java.lang.Runnable}
    * object whose job will be run. The name associated with the binding can be
    * later retrieved with {@link #getName()}.
    *
    * @param ks
    *           the keystroke which triggers this binding
    * @param name
    *           the name of the binding
    * @param action
    *           the job to run
    */
   public CLSKeyBinding(KeyStroke ks, String name, Runnable action)
   {
      super(name);
      this.name = name;
      this.ks = ks;
      this.actionJob = action;
   }

   /**
    * Construct a key binding that delegates job execution to another
    * {@link javax.swing.AbstractAction}. The name associated with the binding
    * can be later retrieved with {@link #getName()}.
    *
    * @param ks
    *           the keystroke which triggers this binding
    * @param name
    *           the name of the binding
    * @param action
    *           the wrapped action
    */
   public CLSKeyBinding(KeyStroke ks, String name, Action action)
   {
      super(name);
      this.name = name;
      this.ks = ks;
      this.actionDelegate = action;
      // Fills in the wrapped action's accelerator only when it has none. An existing accelerator
      // is kept, and the shared action object is changed in place.
      if (action != null && action.getValue(AbstractAction.ACCELERATOR_KEY) == null)
         action.putValue(AbstractAction.ACCELERATOR_KEY, ks);
   }

   public CLSKeyBinding(KeyStroke ks, Action action)
   {
      // The name comes from the action's NAME value, so a null action or a non-String NAME fails
      // here.
      this(ks, (String) action.getValue(Action.NAME), action);
   }

   /**
    * Construct a key binding that calls any job that is explicitly implemented
    * in a sub-class of {@link CLSKeyBinding}. The name associated with the
    * binding can be later retrieved with {@link #getName()}
    *
    * @param ks
    *           the keystroke which triggers this binding
    * @param name
    *           the name of the binding
    */
   public CLSKeyBinding(KeyStroke ks, String name)
   {
      super(name);
      this.name = name;
      this.ks = ks;
   }

   /**
    * Get the name associated with the binding
    *
    * @return
    */
   public String getName()
   {
      return name;
   }

   /**
    * Get the keystroke which triggers the binding
    *
    * @return
    */
   public KeyStroke getKeyStroke()
   {
      return ks;
   }

   /**
    * Is this binding registered with {@link CLSUIManager}?
    *
    * @return true if the binding is registered
    */
   public boolean isRegistered()
   {
      return CLSUIManager.hasKeyBinding(this);
   }

   /**
    * Register with {@link CLSUIManager}.
    */
   public void register()
   {
      CLSUIManager.registerKeyBinding(this);
   }

   /**
    * Unregister with {@link CLSUIManager}.
    */
   public void unregister()
   {
      CLSUIManager.unregisterKeyBinding(this);
   }

   /**
    * Callback to notify that this binding has been triggered
    */
   protected void bindingActivated(ActionEvent evt)
   {
   }

   @Override
   public void actionPerformed(ActionEvent evt)
   {
      // The delegate takes precedence over the job. bindingActivated always runs afterwards,
      // including for the subclass constructor that sets neither.
      if (actionDelegate != null)
      {
         actionDelegate.actionPerformed(evt);
      }
      else if (actionJob != null)
      {
         actionJob.run();
      }

      bindingActivated(evt);
   }

   /**
    * Check whether the input event matches this key binding.
    *
    * @param event
    * @return true if event triggers this binding
    */
   public boolean matches(AWTEvent event)
   {
      if (event == null || !(event instanceof KeyEvent))
         return false;

      final KeyEvent evt = (KeyEvent) event;
      if (evt.getKeyCode() != ks.getKeyCode())
         return false;
      // Only key-release events trigger the binding. Press and typed events with the same key code
      // never match.
      if (evt.getID() != KeyEvent.KEY_RELEASED)
         return false;

      // The keystroke's modifiers must all be present, but extra ones are allowed: a binding
      // requiring Ctrl also matches Ctrl+Shift. Old-style and extended modifier masks are both
      // accepted.
      final int modifs = ks.getModifiers();
      int res = evt.getModifiers() | evt.getModifiersEx();
      res &= modifs;
      return (res == modifs);
   }

   @Override
   public boolean equals(Object obj)
   {
      if (obj == null || !(obj instanceof CLSKeyBinding))
         return false;

      final CLSKeyBinding kb = (CLSKeyBinding) obj;
      // Equality includes the enabled state, so enabling or disabling a binding changes which
      // bindings it equals.
      return kb.ks.equals(ks) && CLSStringUtils.isStringEqual(name, kb.name) && isEnabled() == kb.isEnabled();
   }

   @Override
   public int hashCode()
   {
      // Hashing on the keystroke alone stays consistent with equals, because equal bindings always
      // share the same keystroke.
      return ks.hashCode();
   }

   @Override
   public String toString()
   {
      final String type;
      if (actionJob != null)
      {
         type = "KeyBindingJob";
      }
      else if (actionDelegate != null)
      {
         type = "KeyBindingDelegate";
      }
      else
      {
         type = "KeyBindingImpl";
      }

      return type + "[" + ks + "]";
   }
}
