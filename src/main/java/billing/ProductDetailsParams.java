/*
 * Immutable parameter object carrying one product type string, made through the nested Builder.
 * Set the type with setProductType, then call build(), which copies the type into a new instance.
 */
package billing;

public final class ProductDetailsParams {
    public final String productType;

    public ProductDetailsParams(Builder builder) {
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
         * Validation runs after construction, so calling build() without setProductType throws
         * IllegalArgumentException. An empty string passes, because only null is rejected.
         */
        public ProductDetailsParams build() {
            ProductDetailsParams productDetailsParams = new ProductDetailsParams(this);
            if (productDetailsParams.getProductType() != null) {
                return productDetailsParams;
            }
            throw new IllegalArgumentException("Product type must be set");
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }
    }
}
