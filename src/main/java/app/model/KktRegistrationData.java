package app.model;

import java.io.Serializable;

/**
 * The registration data of a fiscal register, passed between the registration screens and the
 * register's SDK as an intent extra.
 */
public class KktRegistrationData implements Serializable {
}
