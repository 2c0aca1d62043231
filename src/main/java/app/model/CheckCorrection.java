package app.model;

import java.io.Serializable;

/**
 * A correction receipt made on the correction screen and handed to the register's SDK as an
 * intent extra.
 */
public class CheckCorrection implements Serializable {
}
