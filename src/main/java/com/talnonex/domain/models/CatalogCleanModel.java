/*
 * Result that holds how many entries a catalog clean deleted.
 */
package com.talnonex.domain.models;

public record CatalogCleanModel(int deleted) {
}
