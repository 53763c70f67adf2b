package base;

import androidx.appcompat.app.AppCompatActivity;

/** The app's common Activity superclass; its screens call on it only what AppCompatActivity has. */
public class BaseActivity extends AppCompatActivity {
}
