package util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * A support fragment that shows an android.preference hierarchy inflated from XML, in the way of
 * the framework PreferenceFragment. The host activity implements ScreenCallback and is told when
 * the screen is shown.
 */
public class PreferenceFragmentBase extends Fragment {

    public interface ScreenCallback {
        void onStartScreen(PreferenceScreen screen, int dialogId);
    }

    private int preferencesResId;
    private PreferenceScreen preferenceScreen;

    public PreferenceFragmentBase() {
    }

    public PreferenceFragmentBase(int preferencesResId) {
        this.preferencesResId = preferencesResId;
    }

    /**
     * Makes the manager the XML is inflated with; its constructor is hidden, so it is reached by
     * reflection. Subclasses may change it, e.g. the preferences file name, before inflation.
     */
    protected PreferenceManager createPreferenceManager() {
        try {
            Constructor<PreferenceManager> constructor = PreferenceManager.class.getDeclaredConstructor(Activity.class, int.class);
            constructor.setAccessible(true);
            return constructor.newInstance(getActivity(), 100);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment re-created by the system has no resource id; the activity replaces it.
        if (preferencesResId != 0) {
            try {
                Method inflate = PreferenceManager.class.getDeclaredMethod("inflateFromResource",
                        Context.class, int.class, PreferenceScreen.class);
                inflate.setAccessible(true);
                preferenceScreen = (PreferenceScreen) inflate.invoke(createPreferenceManager(), getActivity(), preferencesResId, null);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        listView.setId(android.R.id.list);
        if (preferenceScreen != null) {
            preferenceScreen.bind(listView);
            ((ScreenCallback) getActivity()).onStartScreen(preferenceScreen, 0);
        }
        return listView;
    }

    public Preference findPreference(CharSequence key) {
        return preferenceScreen.findPreference(key);
    }
}
