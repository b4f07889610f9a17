/*
 * Has only a private constructor and no factory, so no instance is ever made.
 */
package z9.license;

/**
 * The product a licence is for. No licence can be loaded here, so there is none.
 */
public final class Product {

	private Product() {
	}
}
