package com.evlenor.obdscanner.obd

// Kompilator dodaje tę klasę dla odwołań Kotlina: ::nazwa.
