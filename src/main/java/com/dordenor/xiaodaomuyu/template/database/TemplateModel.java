/*
 * A row of the template_model table, mapped by the litesuits ORM annotations: an auto-increment
 * _id plus the template's name and file path. TemplateJSONToBitmapLoader compares the name with an
 * ImageView's tag, and uses the path both as its cache key and as the file it reads.
 */
package com.dordenor.xiaodaomuyu.template.database;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * 用户保存的模板：名称和模板文件（.syw）路径
 */
@Table("template_model")
public class TemplateModel {
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("_id")
    private int id;

    @Column("template_name")
    private String templateName;

    @Column("template_path")
    private String templatePath;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplatePath() {
        return templatePath;
    }

    public void setTemplatePath(String templatePath) {
        this.templatePath = templatePath;
    }
}
