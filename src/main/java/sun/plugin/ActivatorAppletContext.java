/*
 * Implements the applet context shared by plug-in applets, with panels registered in static tables
 * so that lookups by name or document base see panels from every context. addAppletInContext must
 * run before the other methods, because they read that panel's code base and document base. Audio
 * clips are cached per code base and then per URL, and images per URL for all contexts. Each
 * result comes from a reference object's get. Removing a panel drops it from the table and stops
 * the clips cached for the code base.
 */
package sun.plugin;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.security.Permission;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import sun.applet.ActivatorAppletAudioClipRef;
import sun.applet.ActivatorAppletImageRef;
import sun.applet.AppletPanel;
import sun.plugin.usability.Trace;

/**
 * Base class that implements the AppletContext interface for Activator.
 */

public abstract class ActivatorAppletContext implements AppletContext {
    /**
     * Panel most recently passed to addAppletInContext; its code base and document base scope
     * every lookup below.
     */
    private AppletPanel appletPanel;

    public AudioClip getAudioClip(URL url) {
        if (url == null) {
            return null;
        }
	// With a security manager installed, the caller must hold the permission the URL connection
	// reports. A connection that cannot be opened returns null instead of throwing, and a null
	// permission skips the check.
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
	    Permission perm;
            try {
	        perm = url.openConnection().getPermission();
            } catch (IOException ioe) {
                return null;
            }
	    if (perm != null) {
		sm.checkPermission(perm);
	    }
	}
	AudioClip clip;
        ActivatorAppletAudioClipRef ref = null;
        // The two-level map is read and filled under one lock, so two threads asking for the same
        // clip share a single reference object.
        synchronized (audioClipStore) {
            HashMap clips = (HashMap)audioClipStore.get(appletPanel.getCodeBase());
            if (clips == null) {
                clips = new HashMap();
                audioClipStore.put(appletPanel.getCodeBase(), clips);
            }
            ref = (ActivatorAppletAudioClipRef)clips.get(url);
            if (ref == null) {
	        ref = new ActivatorAppletAudioClipRef(url);
            }
            clips.put(url, ref);
        } 
        // get runs after the store lock is released, so its work does not hold that lock.
        clip = (AudioClip)ref.get();
        Trace.println("Loaded audio clip: " + url, 2);
        return clip;
    }

    public Image getImage(URL url) {
        if (url == null) {
            return null;
        }
	SecurityManager sm = System.getSecurityManager();
	if (sm != null) {
	    Permission perm;
            try {
	        perm = url.openConnection().getPermission();
            } catch (IOException ioe) {
                return null;
            }
	    if (perm != null) {
		sm.checkPermission(perm);
	    }
	}
	Image img;
        ActivatorAppletImageRef ref = null;
        // Keyed by URL alone in a static map, so the same URL requested from different code bases
        // shares one reference.
        synchronized (imageRefs) {
            ref = (ActivatorAppletImageRef)imageRefs.get(url);
            if (ref == null) {
	        ref = new ActivatorAppletImageRef(url);
                imageRefs.put(url, ref);
            }
        } 
	img = (Image)ref.get();
        Trace.println("Loaded image: " + url, 2);
        return img;
    }

    public Applet getApplet(String name) {
	// The match is case-insensitive: both the requested name and each panel's name parameter are
	// lower-cased, so "Clock" matches name="clock".
	name = name.toLowerCase();
	synchronized (appletPanels) {
            for (Iterator i = appletPanels.values().iterator(); i.hasNext();) {
		SoftReference ref = (SoftReference)i.next();
		// Entries whose soft reference has been cleared are skipped, not removed.
		if (ref == null) {
		    continue;
		}
		AppletPanel p = (AppletPanel)ref.get();
		if (p == null) {
		    continue;
		}
		String param = p.getParameter("name");
		if (param != null) {
		    param = param.toLowerCase();
		}
		// The first panel with a matching name must also share this panel's document base and pass
		// the host connect check. A failed check returns null, and an exception shows its message
		// in the status line and returns null, without trying other panels.
		if (name.equals(param) && p.getDocumentBase().equals(appletPanel.getDocumentBase())) {
		    try {
			if (!checkConnect(appletPanel.getCodeBase().getHost(),
                                          p.getCodeBase().getHost())) {
			    return null;
			}
		    } catch (InvocationTargetException ite) {
			showStatus(ite.getTargetException().getMessage());
			return null;
		    } catch (Exception e) {
			showStatus(e.getMessage());
			return null;
		    }
		    return p.getApplet();
		}
	    }
	}
	return null;
    }

    public Enumeration getApplets() {
	Vector v = new Vector();
        synchronized (appletPanels) {
	    for (Iterator i = appletPanels.values().iterator(); i.hasNext();) {
		SoftReference ref = (SoftReference)i.next();
		if (ref == null) {
		    continue;
		}
		AppletPanel p = (AppletPanel)ref.get();
		if (p == null) {
		    continue;
		}
		// This if has no braces and governs only the try below. An exception for one panel is
		// reported through showStatus, and the loop moves on to the next panel.
		if (p.getDocumentBase().equals(appletPanel.getDocumentBase()))
		try {
		    if (checkConnect(appletPanel.getCodeBase().getHost(),
                                     p.getCodeBase().getHost())) {
			v.addElement(p.getApplet());
		    }
		} catch (InvocationTargetException ite) {
		    showStatus(ite.getTargetException().getMessage());
		} catch (Exception e) {
		    showStatus(e.getMessage());
		}
	    }
	}
	return v.elements();
    }

    abstract public void showDocument(URL url);

    abstract public void showDocument(URL url, String target);

    abstract public void showStatus(String status);

    private boolean checkConnect(String host1, String host2) throws SecurityException, InvocationTargetException, Exception {
        // The declared exceptions propagate to getApplet and getApplets, which handle them.
        return (new AppletCheckConnectForJDK12()).checkConnect(host1, host2);
    }

    // Adds the applet panel into the master list of applets
    void addAppletInContext(AppletPanel p) 
    {
        appletPanel = p;

	synchronized (appletPanels) {
	    // The key is the panel's hashCode wrapped in an Integer, and the value is held softly.
	    // removeAppletFromContext finds the entry again only through the same hash code.
	    appletPanels.put(new Integer(p.hashCode()), new SoftReference(p));
	}
    }

    // Removes the applet panel from the context
    void removeAppletFromContext(AppletPanel p) 
    {
        synchronized (appletPanels) {
	    appletPanels.remove(new Integer(p.hashCode()));
	}

	// Clips are chosen by the code base of the appletPanel field, and every clip cached under that
	// code base is stopped.
	stopAudioClips();
    }

    private void stopAudioClips() {
        // Any Throwable is swallowed, so removing a panel always completes.
        try {
            HashMap clips;
            synchronized (audioClipStore) {
                clips = (HashMap)audioClipStore.get(appletPanel.getCodeBase());
                if (clips != null) {
                    // The map is cloned under the lock and iterated outside it, so stopping clips
                    // does not hold the store lock, and concurrent getAudioClip calls cannot
                    // change what is being iterated.
                    clips = (HashMap)clips.clone();
                }
            }
            if (clips != null) {
                for (Iterator iter = clips.values().iterator(); iter.hasNext();) {
                    ActivatorAppletAudioClipRef ref = (ActivatorAppletAudioClipRef)iter.next();
                    // The download flag is cleared just for this get and set again right after it.
                    ref.setDoDownload(false);
                    AudioClip clip = (AudioClip)ref.get();
                    ref.setDoDownload(true);
                    // the audio clip could have been GCed
                    if (clip != null) {
                        clip.stop();
                    }
                }
            }
        } catch (Throwable t) {
        }
    }

    /**
     * Static tables shared by all contexts: panels by hash code, image references by URL, and maps
     * from URL to clip reference grouped by code base. Each table is guarded by synchronizing on
     * the map itself.
     */
    private static java.util.HashMap appletPanels = new HashMap();        
    private static java.util.HashMap imageRefs = new HashMap();        
    private static java.util.HashMap audioClipStore = new HashMap();
}
