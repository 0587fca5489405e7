package com.calrolia.util;

import java.lang.ref.Reference;

/**
 * This class provides a simple "user data" capability. In other words, you may specify a context or some sort of structure where you want to 
 * store ad-hoc information associated with the current class. 
 */
public class CLSUserDataContainer
{
    //******************************************************************************************************************************
    //  Variables
    
    /**
     * It can be anything, a weak reference, an object, a nothingness etc.
     */
    protected Object userData;
    
    /**
     * Whether the getter and setter methods synchronize on this instance.
     */
    private final boolean bSynchronized;

    //******************************************************************************************************************************
    //  Constructors

    /**
     * Creates an instance of this class with the given user data.
     * 
     * @param userData any object wanted to be attached to the current instance. How and where to store it are the developer's business.
     * @param bSynchronized If this object is thread-safe then getters and setters are self-synchronized. Otherwise they do what they say.
     */
    public CLSUserDataContainer( Object userData, boolean bSynchronized )
    {
        // Holds one arbitrary value; locking is chosen once per instance.
        super();
        this.userData = userData;
        // Final, so the locking choice cannot change after construction.
        this.bSynchronized = bSynchronized;
    }

    /**
     * Creates an instance of this class with the given user data. This instance isn't thread-safe.
     * 
     * @param userData any object wanted to be attached to the current instance. How and where to store it are the developer's business.
     */
    public CLSUserDataContainer( Object userData )
    {
        this( userData, false );
    }

    /**
     * Creates an instance of this class without user data.
     * 
     * @param bSynchronized If this object is thread-safe then getters and setters are self-synchronized.
     */
    public CLSUserDataContainer( boolean bSynchronized )
    {
        this (null, bSynchronized);
    }
    
    /**
     * Creates an instance of this class without user data. This instance is not thread-safe.
     */
    public CLSUserDataContainer()
    {
        this(null, false);
    }
    //******************************************************************************************************************************
    //  Public methods - getters
    
    /**
     * Whatever the user has set. It can be a WeakReference.
     * 
     * @return the stored user data
     */
    public Object getUserData()
    {
        // Unsynchronized instances read the field with no locking.
        if ( !bSynchronized) return userData;
        
        // Locks on this instance, the same monitor setUserData uses.
        synchronized ( this )
        {
            return userData;
        }
    }
    
    /**
     * Like {@link #getUserData()}, only if the stored object is a Reference it returns the referenced object instead. 
     * 
     * @return the user data, dereferenced if it is a Reference
     */
    public Object getUserDataValue()
    {
        Object value = getUserData();
        // A cleared Reference returns null, so null here means either no data or a collected
        // referent.
        if ( value != null && value instanceof Reference )
            return ( (Reference) value ).get();
        
        return value;
    }

    //******************************************************************************************************************************
    //  Public methods - setters
    
    /**
     * Shortcut to set userData to null.
     * @see #setUserData(Object)
     */
    public void resetUserData()
    {
        // Returns nothing; the previous value is dropped.
        setUserData( null );
    }
    
    /**
     * Stores the new user data and returns the previous value; synchronized on this instance when the container is synchronized.
     *  
     * @param userData the new user data
     * @return the previous user data
     */
    public Object setUserData( Object userData )
    {
        // Without locking, the read of the old value and the write are not atomic.
        if ( ! bSynchronized )
        {
            Object oldValue = this.userData;
            this.userData = userData;
            return oldValue;
        }
        
        // The read and write happen under one lock, so each caller gets the value it replaced.
        synchronized (this)
        {
            Object oldValue = this.userData;
            this.userData = userData;
            
            return oldValue;
        }
    }
}
