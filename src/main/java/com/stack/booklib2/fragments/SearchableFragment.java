/*
 * Base for fragments that report whether search applies; subclasses set the flag in
 * setIsSearchable, default true.
 */
package com.stack.booklib2.fragments;

import androidx.fragment.app.Fragment;

public abstract class SearchableFragment extends Fragment {
    protected abstract void setIsSearchable();

    public Boolean getIsSearchable() { return isSearchable; }
    protected Boolean isSearchable = true;

}
