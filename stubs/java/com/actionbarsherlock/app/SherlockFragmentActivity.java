// Stand-in for com.actionbarsherlock.app.SherlockFragmentActivity (ActionBarSherlock): the platform action bar and menus under the library's types.
package com.actionbarsherlock.app;

import androidx.fragment.app.FragmentActivity;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class SherlockFragmentActivity extends FragmentActivity {

    private ActionBar mActionBar;
    private MenuInflater mMenuInflater;

    public ActionBar getSupportActionBar() {
        if (mActionBar == null && getActionBar() != null) {
            mActionBar = new ActionBar(getActionBar());
        }
        return mActionBar;
    }

    public MenuInflater getSupportMenuInflater() {
        if (mMenuInflater == null) {
            mMenuInflater = new MenuInflater(this);
        }
        return mMenuInflater;
    }

    @Override
    public boolean onCreateOptionsMenu(final android.view.Menu menu) {
        // the platform menu seen as the library's Menu (which adds nothing to it)
        Menu sherlockMenu = (Menu) Proxy.newProxyInstance(Menu.class.getClassLoader(), new Class<?>[]{Menu.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return method.invoke(menu, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        });
        return onCreateOptionsMenu(sherlockMenu);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final android.view.MenuItem item) {
        // The override receives only the item's id, because this MenuItem type declares nothing
        // else. ActionBarSherlock's MenuItem exposes the full item, such as its title and checked
        // state.
        return onOptionsItemSelected(new MenuItem() {
            @Override
            public int getItemId() {
                return item.getItemId();
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
}
