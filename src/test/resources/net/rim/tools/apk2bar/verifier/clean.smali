.class public Lcom/example/clean/Main;
.super Landroid/app/Activity;
