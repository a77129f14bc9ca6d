// Stands in for the PAX NeptuneLite DAL's ICashDrawer.
package com.pax.dal;

public interface ICashDrawer {
    int open();
}
