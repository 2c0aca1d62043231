/*
 * Concrete IntegrationBuilder returned by IntegrationParser.builder; build creates an Integration
 * from the builder's current values.
 */
package app.model;

public final class IntegrationBuilderImpl extends Integration.IntegrationBuilder {
    IntegrationBuilderImpl() {
    }

    @Override
    public Integration build() {
        Integration integration = new Integration(this);
        return integration;
    }
}
