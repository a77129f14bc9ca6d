// Stands in for the PAX NeptuneLite DAL's IDAL (device access).
package com.pax.dal;

public interface IDAL {
    IPrinter getPrinter();

    ICashDrawer getCashDrawer();
}
