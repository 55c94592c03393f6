/*
 * Login form where a user signs in or out. updateloginButton reads the stored logged-in user and
 * sets up the single button. With no user, it logs in once both fields are non-blank; with a user,
 * it shows the status text and logs out. The login call runs in an AsyncTask off the main thread.
 * onPostExecute then shows a toast for a connection failure or wrong credentials, or refreshes the
 * button on success.
 */
package de.mellalor.android.vbooks.gui.views;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.mellalor.android.vbooks.R;
import de.mellalor.android.vbooks.infrastructure.login.ConnectionFailedException;
import de.mellalor.android.vbooks.infrastructure.login.LoginAuthenticator;
import de.mellalor.android.vbooks.model.user.User;
import de.mellalor.search_service.Credentials;

public class LoginView extends RelativeLayout {
	
	private final TextView status;
	private final Button loginButton;
	private final EditText userName;
	private final EditText password;
	
    public LoginView(Context context) {
		super(context);
		inflate(context, R.layout.view_login, this);
		
		loginButton = findViewById(R.id.view_login_button);
		userName = findViewById(R.id.view_login_user);
		password = findViewById(R.id.view_login_password);
		status = findViewById(R.id.view_login_user_status);
		
		// The starting state comes from any user already stored as logged in.
		updateloginButton();
	}
	
	private void updateloginButton()
    {
        User user = LoginAuthenticator.getLoggedInUser(getContext());
        
        // Each call replaces the button's click listener, so the button always acts on the current
        // login state.
        if (user == null)
        {
        	loginButton.setText(R.string.login);
        	
        	loginButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v) {
                    if (checkInput()) {
                        LoginAsync la = new LoginAsync();
                        la.execute();
                    }
                }

            });
        }
        else
        {
            // The status text is the two string resources with the user name between them.
            final String s = getContext().getString(R.string.login_status1)+user.name()+getContext().getString(R.string.login_status2);

            status.setText(s);
            status.setVisibility(VISIBLE);
            
            loginButton.setText(R.string.logout);
            
            loginButton.setOnClickListener(new OnClickListener()
            {
                public void onClick(View v)
                {
                    // After logout, the refresh takes the logged-out branch, which sets the login
                    // text and listener; that branch leaves the status untouched, so it is hidden
                    // here.
                    LoginAuthenticator.logout(getContext());
                    updateloginButton();
                    status.setVisibility(GONE);
                    loginButton.setText(R.string.login);
                }
            });
        }
    }
	
	private boolean checkInput()
    {
		boolean valid = false;
        // Fields are checked in order with whitespace trimmed; only the first empty field gets a
        // toast.
        if (userName.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), R.string.need_username, Toast.LENGTH_LONG).show();
        } else if (password.getText().toString().trim().equals("")) {
            Toast.makeText(getContext(), R.string.need_password, Toast.LENGTH_LONG).show();
        } else { valid = true; }
        return valid;
    }

    /**
     * Tells a reachable server that rejected the credentials (connectionSuccess true, user null)
     * apart from a failed connection.
     */
    private static class LoginResult
    {
        private User user;
        private boolean connectionSuccess;
    }
    
    private class LoginAsync extends AsyncTask<Void, Void, LoginResult>
    {
        protected void onPostExecute(LoginResult result) {
        	
            if (!result.connectionSuccess)
            {
            	Toast.makeText(getContext(), R.string.server_connect_error, Toast.LENGTH_LONG).show();
            }
            else if (result.user != null)
            {
                updateloginButton();
            }
            else
            {
            	Toast.makeText(getContext(), R.string.wrong_credential, Toast.LENGTH_LONG).show();
            }
        }
 
        /**
         * Runs on a background thread and sends the field values untrimmed; only
         * ConnectionFailedException counts as a connection failure.
         */
        protected LoginResult doInBackground(Void... params) {
            
        	LoginResult lr = new LoginResult();
        	
            Credentials credentials = new Credentials(
            		userName.getText().toString(), password.getText().toString());
            try {
                final User user = LoginAuthenticator.login(
                		getContext(), credentials);
                lr.connectionSuccess = true;
                lr.user = user;
            }
            catch (ConnectionFailedException e) {
                e.printStackTrace();
                lr.connectionSuccess = false;
            }
            return lr;
        }
    }
}
