package com._1c.license.activator.hard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The resources of the computer that a license is asked for.
 */
public final class ComputerInfo {

    private final List<CompResource> resources = new ArrayList<>();

    public void addResource(CompResource resource) {
        this.resources.add(resource);
    }

    public List<CompResource> getResources() {
        return Collections.unmodifiableList(this.resources);
    }
}
