/*
 * Checks that ViewIdMapper sets resource ids from numeric field codes on real Robolectric views:
 * code 3 gives the field and its title the activation-code ids, and a later call with 107 replaces
 * the field's id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.widget.EditText;
import android.widget.TextView;

import com.EXIMpass.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Naming the plain Application keeps Robolectric from creating the app's own Application class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ViewIdMapperTest {

    @Test
    public void fieldCodesGiveTheFieldAndItsTitleTheirIds() {
        EditText field = new EditText(RuntimeEnvironment.getApplication());
        TextView title = new TextView(RuntimeEnvironment.getApplication());
        ViewIdMapper.setFieldId(field, 3);
        ViewIdMapper.setTitleFieldId(title, 3);
        assertEquals(R.id.field_activation_code, field.getId());
        assertEquals(R.id.title_field_activation_code, title.getId());

        ViewIdMapper.setFieldId(field, 107);
        assertEquals(R.id.field_data_field_8, field.getId());
    }
}
