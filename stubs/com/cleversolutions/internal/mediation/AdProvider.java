// Stand-in for the mediation SDK's AdProvider, which no registry serves; no member of it is used here.
package com.cleversolutions.internal.mediation;

public class AdProvider {
}
