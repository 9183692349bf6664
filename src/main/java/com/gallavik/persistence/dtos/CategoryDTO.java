/*
 * Gson-mapped category node; children nest the same type recursively.
 */
package com.gallavik.persistence.dtos;

import java.util.List;

public class CategoryDTO {

    public int categoryId;
    public String name;
    public int level;
    public List<CategoryDTO> children;
}
