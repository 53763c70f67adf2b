/*
 * Immutable holder for a single product type string, created by setting it on the nested Builder
 * and then calling build().
 */
package billing;

public final class ProductTypeParams {
    public final String productType;

    public ProductTypeParams(Builder builder) {
        this.productType = builder.productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public final String getProductType() {
        return this.productType;
    }

    public static class Builder {
        public String productType;

        /**
         * Each call makes a fresh instance from the builder's current value, so one builder can
         * produce several objects. A null type, including one never set, throws
         * IllegalArgumentException.
         */
        public ProductTypeParams build() {
            ProductTypeParams productTypeParams = new ProductTypeParams(this);
            if (productTypeParams.getProductType() != null) {
                return productTypeParams;
            }
            throw new IllegalArgumentException("Product type must be set");
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
